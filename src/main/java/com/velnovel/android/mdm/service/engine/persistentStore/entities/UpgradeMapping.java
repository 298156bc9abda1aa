package com.velnovel.android.mdm.service.engine.persistentStore.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a legacy key string to an id. The id is generated on insert.
 */
@DatabaseTable(tableName = "upgrade_mapping")
public class UpgradeMapping {

    @DatabaseField(columnName="id", generatedId = true)
    private int id;

    /**
     * canBeNull false makes the column NOT NULL, so saving with a null key fails.
     */
    @DatabaseField(columnName="legacy_key", canBeNull = false)
    private String legacyKey;

    /**
     * A primitive int, so an unset value is stored as 0, not NULL.
     */
    @DatabaseField(columnName="mapped_id", canBeNull = false)
    private int mappedId;

    /**
     * Returns the legacy key.
     */
    public final String getLegacyKey() {
        return this.legacyKey;
    }

    /**
     * Sets the legacy key.
     */
    public final void setLegacyKey(String pLegacyKey) {
        this.legacyKey = pLegacyKey;
    }

    /**
     * Returns the mapping id.
     */
    public final int getMappedId() {
        return this.mappedId;
    }

    /**
     * Sets the mapping id.
     */
    public final void setMappedId(int pMappingId) {
        this.mappedId = pMappingId;
    }


    /**
     * Method responsible for generating
     * a collection of strings describing the
     * current state of this entity.
     */
    private List<String> describeFields() {

        List<String> fields = new ArrayList<String>();

        fields.add(Logger.format("mId [%d]", this.id));
        fields.add(Logger.format("mLegacyKey [%s]", this.legacyKey));
        // The labels differ from the field names, so log text won't match a field search.
        fields.add(Logger.format("mMappingId[%s]", this.mappedId));

        return fields;
    }

    /**
     * Method responsible for converting
     * this entity into a string.
     */
    @Override
    public String toString() {
        return StringUtils.join(describeFields(), ",");
    }



}
