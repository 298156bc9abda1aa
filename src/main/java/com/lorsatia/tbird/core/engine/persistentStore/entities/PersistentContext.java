/*
 * Holds one string key and its string value as a row of the persistent_context table, mapped
 * through the TableName and Column annotations; the key can be set only by the two-argument
 * constructor, the value also by setValue.
 */
package com.lorsatia.tbird.core.engine.persistentStore.entities;

import com.lorsatia.tbird.core.engine.persistentStore.annotations.Column;
import com.lorsatia.tbird.core.engine.persistentStore.annotations.TableName;

@TableName(name = "persistent_context")
public class PersistentContext {
    @Column(name = "key")
    private String key;

    @Column(name = "value")
    private String value;

    public PersistentContext() {

    }

    public PersistentContext(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // The labels read mKey and mValue, not the field names.
        return "PersistentContext{" + "mKey='" + key + '\'' + ", mValue='" + value + '\'' + '}';
    }
}
