/*
 * One row of the feature table, keyed by featureId and groupId together, so the same feature can
 * have its own row, enabled flag and value in each group. Fields are public and read by Room
 * directly; the getters and setters add no logic.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;

@Entity(primaryKeys = {"featureId", "groupId"}, tableName = "feature")
public class Feature {

    public long featureId;
    public long groupId;
    public String name;
    public boolean enabled;
    public String value;

    public long getFeatureId() {
        return featureId;
    }

    public void setFeatureId(long featureId) {
        this.featureId = featureId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
