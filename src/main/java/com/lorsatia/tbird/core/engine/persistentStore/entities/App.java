/*
 * Maps one row of the app table to fields through @Column annotations and defines equality for it.
 * When both instances have a non-zero id, equality depends only on the ids. When either id is
 * zero, the package name, uid and launcher flag decide, and the display name never takes part.
 */
package com.lorsatia.tbird.core.engine.persistentStore.entities;

import com.lorsatia.tbird.core.engine.persistentStore.annotations.Column;
import com.lorsatia.tbird.core.engine.persistentStore.annotations.TableName;

@TableName(name = "app")
public class App {
    @Column(name = "id", primaryKey = true)
    private int id;

    @Column(name = "package_name")
    private String packageName;

    @Column(name = "uid")
    private int uid;

    @Column(name = "display_name")
    private String displayName;

    @Column(name = "is_launcher")
    private boolean isLauncher;

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public final int getUid() {
        return uid;
    }

    public final void setUid(int uid) {
        this.uid = uid;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * This getter is private; equals uses it to read the other instance's launcher flag.
     */
    private boolean isLauncher() {
        return isLauncher;
    }

    @Override
    public boolean equals(Object other) {
        boolean ret = false;
        if (other != null && other instanceof App) {
            App that = (App) other;
            // A zero id on either side sends the comparison to the fields. For example, id 5
            // against id 0 with the same package name, uid and launcher flag gives true.
            if (this.id != 0 && that.getId() != 0) {
                ret = (this.id == that.getId());
            } else {
                ret = (this.packageName.equals(that.getPackageName()) &&
                        this.uid == that.getUid() &&
                        this.isLauncher == that.isLauncher());
            }
        }

        return ret;
    }
}
