/*
 * Serializable record of a recent entry; two instances are equal when their name fields match,
 * whatever their timestamp, displayName and preview.
 */
package com.cylalia.fantasy.bean;

import java.io.Serializable;

public class RecentInfo implements Serializable {

    public long timestamp;
    public String name;
    public String displayName;
    public String preview;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecentInfo that = (RecentInfo) o;

        // Two null names count as equal, and hashCode returns 0 for a null name to stay
        // consistent.
        return name != null ? name.equals(that.name) : that.name == null;

    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
