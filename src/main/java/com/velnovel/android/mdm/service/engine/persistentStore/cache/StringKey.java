package com.velnovel.android.mdm.service.engine.persistentStore.cache;

/**
 * Base class for keys identified by a string.
 */
public abstract class StringKey {

    /**
     * String representation of the key
     */
    private String key;

    final void setKey(String key) {
        this.key = key;
    }

    public final String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof StringKey) {
            StringKey compared = (StringKey) o;
            return key.equals(compared.getKey());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
