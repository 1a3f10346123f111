/*
 * Room entity for sync_stats. For each run it holds the start and end stamps, whether the run
 * succeeded, and counts of new, modified and deleted items.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Bookkeeping of one sync run.
 */
@Entity(tableName = "sync_stats")
public class SyncStats {

    /**
     * The start stamp is the key, so two runs with the same start stamp map to one row.
     */
    @PrimaryKey public long startStamp;
    public long endStamp;
    public boolean success;
    /**
     * The counts are plain longs that start at 0; nothing here adds them up or checks them against
     * each other.
     */
    public long items_new;
    public long items_modified;
    public long items_deleted;

    public long getStartStamp() {
        return startStamp;
    }

    public void setStartStamp(long startStamp) {
        this.startStamp = startStamp;
    }

    public long getEndStamp() {
        return endStamp;
    }

    public void setEndStamp(long endStamp) {
        this.endStamp = endStamp;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public long getItems_new() {
        return items_new;
    }

    public void setItems_new(long items_new) {
        this.items_new = items_new;
    }

    public long getItems_modified() {
        return items_modified;
    }

    public void setItems_modified(long items_modified) {
        this.items_modified = items_modified;
    }

    public long getItems_deleted() {
        return items_deleted;
    }

    public void setItems_deleted(long items_deleted) {
        this.items_deleted = items_deleted;
    }

}
