/*
 * Links an App to a PlanConfig as a row of the zero_rated_app_rule table, stored by ORMLite and
 * sent between components as a Parcelable. Both links are foreign columns, so the row holds their
 * ids; foreignAutoCreate lets ORMLite insert an unsaved App or PlanConfig when the rule is
 * created, and foreignAutoRefresh loads them when the rule is read. The migration check compares
 * the linked objects by id only.
 */
package com.velnovel.android.mdm.common.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "zero_rated_app_rule")
public class ZeroRatedAppRule implements Parcelable
{
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    @DatabaseField(canBeNull = false, columnName = "app_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private App mApp;

    @DatabaseField(canBeNull = false, columnName = "plan_config_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private PlanConfig mPlanConfig;

    public ZeroRatedAppRule()
    {
    }

    /**
     * Leaves the plan config null, so setPlanConfig must be called before this row can be stored,
     * since that column may not be null.
     */
    public ZeroRatedAppRule(App app)
    {
        mApp = app;
    }

    public int getId()
    {
        return mId;
    }

    public void setId(int id)
    {
        mId = id;
    }

    public App getApp()
    {
        return mApp;
    }

    public void setApp(App app)
    {
        mApp = app;
    }

    public PlanConfig getPlanConfig()
    {
        return mPlanConfig;
    }

    public void setPlanConfig(PlanConfig planConfig)
    {
        mPlanConfig = planConfig;
    }

    public boolean isEquivalentForDatabaseMigration(ZeroRatedAppRule zeroRatedAppRule)
    {
        // The apps are compared by id, so two equal but separate App objects match.
        App otherApp = zeroRatedAppRule.getApp();
        if (mApp != otherApp && (mApp == null || otherApp == null || mApp.getId() != otherApp.getId()))
        {
            return false;
        }

        // Both plan configs must be non-null here; only their ids are compared, so plan 3 matches
        // plan 3 whatever else differs.
        if (mPlanConfig.getId() != zeroRatedAppRule.getPlanConfig().getId())
        {
            return false;
        }

        return true;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(mId);
        // The linked objects are nested as Parcelables, and readFromParcel reads them back with
        // their own class loaders in this same order.
        out.writeParcelable(mApp, flags);
        out.writeParcelable(mPlanConfig, flags);
    }

    public static final Parcelable.Creator<ZeroRatedAppRule> CREATOR = new Parcelable.Creator<ZeroRatedAppRule>()
    {
        @Override
        public ZeroRatedAppRule createFromParcel(Parcel in)
        {
            return new ZeroRatedAppRule(in);
        }

        @Override
        public ZeroRatedAppRule[] newArray(int size)
        {
            return new ZeroRatedAppRule[size];
        }
    };

    private void readFromParcel(Parcel in)
    {
        mId = in.readInt();
        mApp = (App) in.readParcelable(App.class.getClassLoader());
        mPlanConfig = (PlanConfig) in.readParcelable(PlanConfig.class.getClassLoader());
    }

    public ZeroRatedAppRule(Parcel in)
    {
        readFromParcel(in);
    }

    private List<String> getFields()
    {
        List<String> fields = new ArrayList<String>();
        // Only the rule's id and the app's id are listed; the plan config is left out.
        fields.add(Logger.format("mId [%d]", mId));
        fields.add(Logger.format("mApp [%d]", mApp == null ? "null" : (Object) Integer.valueOf(mApp.getId())));
        return fields;
    }

    @Override
    public String toString()
    {
        return StringUtils.join(getFields(), ",");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
