package com.seltetor.cheetahdirectoryandroidlib.dbarch.interfaces;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.SyncedModel;

/**
 * A row a sync delivers: it names itself as a synced_model row, so rows the sync did not deliver
 * can be deleted afterwards (the DAOs' deleteByAbsentFromSync).
 */
public interface Syncable {
    SyncedModel toSyncedModel(long syncId);
}
