/*
 * Writes contacts from a sync batch together with their photos, attributes, positions and
 * attribute types, all in one transaction. It records which contacts, photos and attributes that
 * sync delivered, so that deleteByAbsentFromSync can later drop the contacts it did not record. It
 * also counts contacts and fetches one contact by id.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.dao;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.*;

import java.util.List;
import java.util.ArrayList;

/**
 * Contacts of the directory.
 */
@Dao
public abstract class ContactModelDao {

    /**
     * Each insert here replaces rows that have the same key, so re-sending a batch overwrites it
     * rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(Contact contact);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertContacts(List<Contact> contacts);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertPhotos(List<Photo> photos);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertAttributes(List<Attribute> attributes);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertPositions(List<Position> positions);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertAttributeTypes(List<AttributeType> types);

    /**
     * Stores a batch of contacts with their photos, attributes and positions, and records the
     * contacts, photos and attributes as delivered by the sync syncId.
     */
    @Transaction
    public void insertContactsAndProps(long syncId, List<ContactAndProps> batch, Long myContactId) {
        // Collects the children of the whole batch first, so each table gets one bulk insert.
        List<Contact> contacts = new ArrayList<>();
        List<Photo> photos = new ArrayList<>();
        List<Attribute> attributes = new ArrayList<>();
        List<Position> positions = new ArrayList<>();
        List<AttributeType> types = new ArrayList<>();
        for (ContactAndProps item : batch) {
            // Items with no contact, or with no contactId, are skipped entirely, along with their
            // photos, attributes, positions and types.
            if (item.contact == null || item.contact.getContactId() == null) continue;
            contacts.add(item.contact);
            // A null child list is simply left out of the collection.
            if (item.getPhotos() != null) photos.addAll(item.getPhotos());
            if (item.getAttributes() != null) attributes.addAll(item.getAttributes());
            if (item.getPositions() != null) positions.addAll(item.getPositions());
            // Only the map's values are stored; its keys are dropped.
            if (item.getAttributeTypes() != null) types.addAll(item.getAttributeTypes().values());
        }
        // The contacts are written before their children, so every child row in this transaction
        // follows its contact.
        insertContacts(contacts);
        insertPhotos(photos);
        insertAttributes(attributes);
        insertPositions(positions);
        insertAttributeTypes(types);
        // Only contacts, photos and attributes are recorded for this sync; positions and attribute
        // types are stored but not recorded. myContactId is not used in this method.
        SyncedModelDao.insertSyncedModels(syncId, contacts);
        SyncedModelDao.insertSyncedModels(syncId, photos);
        SyncedModelDao.insertSyncedModels(syncId, attributes);
    }

    /**
     * Deletes the rows the sync syncId did not record.
     */
    @Query("DELETE FROM contact WHERE contactId NOT IN (SELECT s.model_id FROM synced_model s WHERE s.sync_id = :syncId AND s.modelName = 'contact')")
    public abstract void deleteByAbsentFromSync(long syncId);

    /**
     * Counts all stored contacts.
     */
    @Query("SELECT COUNT(*) FROM contact")
    public abstract int countContacts();

    /**
     * Counts distinct members of exactly this group, not of its sub-groups.
     */
    @Query("SELECT COUNT(DISTINCT contactId) FROM groupmember WHERE groupId = :groupId")
    public abstract int countContactsInGroup(Long groupId);

    /**
     * Returns null when the id is absent.
     */
    @Query("SELECT * FROM contact WHERE contactId = :contactId")
    public abstract Contact getContactByContactId(Long contactId);
}
