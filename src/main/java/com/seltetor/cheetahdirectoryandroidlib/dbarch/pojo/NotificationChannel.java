package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/** A push channel of a group; a group may have several, told apart by name (subscriptions send the names). */
@Entity(tableName = "notification_channels", primaryKeys = {"gid", "name"})
public class NotificationChannel {

    public long gid;
    @NonNull public String name;
    public boolean removed;

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

}
