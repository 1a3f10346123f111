/*
 * Room entity for synced_model with two constructors: a no-argument one for Room and an @Ignore
 * one that each shown toSyncedModel fills in one call.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import androidx.annotation.NonNull;
import androidx.room.Ignore;

/**
 * One row per model row delivered by a sync (sync_id is the sync start time). deleteByAbsentFromSync
 * queries keep the rows named here and drop the rest.
 */
@Entity(primaryKeys = {"sync_id", "modelName", "model_id", "group_id", "contact_id", "second_id"}, tableName = "synced_model")
public class SyncedModel {

    // Every column is in the key, so the same model row recorded twice for one sync gives an
    // identical key. A slot that a model does not use holds 0 in each toSyncedModel shown.
    public long sync_id;
    // The only object column in the key, hence @NonNull; each shown entity passes its own table
    // name here.
    @androidx.annotation.NonNull public String modelName;
    public long model_id;
    public long group_id;
    public long contact_id;
    public long second_id;

    public long getSync_id() {
        return sync_id;
    }

    public void setSync_id(long sync_id) {
        this.sync_id = sync_id;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public long getModel_id() {
        return model_id;
    }

    public void setModel_id(long model_id) {
        this.model_id = model_id;
    }

    public long getGroup_id() {
        return group_id;
    }

    public void setGroup_id(long group_id) {
        this.group_id = group_id;
    }

    public long getContact_id() {
        return contact_id;
    }

    public void setContact_id(long contact_id) {
        this.contact_id = contact_id;
    }

    public long getSecond_id() {
        return second_id;
    }

    public void setSecond_id(long second_id) {
        this.second_id = second_id;
    }

    public SyncedModel() {
    }

    // @Ignore keeps Room from choosing this constructor; the arguments follow the order of the key
    // columns.
    @Ignore
    public SyncedModel(long sync_id, String modelName, long model_id, long group_id, long contact_id, long second_id) {
        this.sync_id = sync_id;
        this.modelName = modelName;
        this.model_id = model_id;
        this.group_id = group_id;
        this.contact_id = contact_id;
        this.second_id = second_id;
    }

}
