/*
 * Rebuilds complex_contact and complex_attribute by emptying each table and refilling it with one
 * INSERT … SELECT from the synced tables, inside a transaction. consolidateVmsPhotos removes a
 * contact's older VMS photos. fillAttrFields repairs attribute rows whose type data was missing
 * when they were built. Every method opens the writable database through db(), and no state is
 * kept between calls.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.utils;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;

/**
 * Rebuilds the denormalised tables the screens read (complex_contact, complex_attribute) from the
 * synced tables.
 */
public final class ComplexHelper {

    private ComplexHelper() {
    }

    private static SupportSQLiteDatabase db() {
        return AppDatabase.shared().getOpenHelper().getWritableDatabase();
    }

    /**
     * One complex_contact row per contact, with its latest photo and a lower-case search text of
     * its names.
     */
    public static void recreateComplexContacts() {
        SupportSQLiteDatabase db = db();
        // Delete and insert commit together. If the insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back, so the old rows remain.
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM complex_contact");
            // Both photo subqueries sort the same way: newest uploadDateTime first, with the
            // higher photoId breaking ties. A contact with no photo gets nulls. IFNULL stops one
            // missing name from making the whole search text null: first "Ann", last "Lee" and the
            // rest null give "ann  lee ".
            db.execSQL("INSERT INTO complex_contact (contactId, firstName, lastName, middleName, preferredName, title, photoUrl, thumbnailUrl, searchText) "
                    + "SELECT c.contactId, c.firstName, c.lastName, c.middleName, c.preferredName, c.title, "
                    + "(SELECT p.photoUrl FROM photo p WHERE p.contactId = c.contactId ORDER BY p.uploadDateTime DESC, p.photoId DESC LIMIT 1), "
                    + "(SELECT p.thumbnailUrl FROM photo p WHERE p.contactId = c.contactId ORDER BY p.uploadDateTime DESC, p.photoId DESC LIMIT 1), "
                    + "LOWER(IFNULL(c.firstName, '') || ' ' || IFNULL(c.middleName, '') || ' ' || IFNULL(c.lastName, '') || ' ' || IFNULL(c.preferredName, '')) "
                    + "FROM contact c");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * One complex_attribute row per attribute, with its type's name and category.
     */
    public static void recreateComplexAttributes() {
        SupportSQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM complex_attribute");
            // The LEFT JOIN keeps attributes whose type row is absent, with a null
            // attributeTypeName and category, for fillAttrFields to fill later.
            db.execSQL("INSERT INTO complex_attribute (attributeId, contactId, attributeTypeId, groupId, value1, value2, value3, value4, value5, value6, value7, value8, value9, value10, vms_modified_date, validated, from_vms, attributeTypeName, category) "
                    + "SELECT a.attributeId, a.contactId, a.attributeTypeId, a.groupId, a.value1, a.value2, a.value3, a.value4, a.value5, a.value6, a.value7, a.value8, a.value9, a.value10, a.vms_modified_date, a.validated, a.from_vms, t.name, t.category "
                    + "FROM attribute a LEFT JOIN attributetype t ON t.attributeTypeId = a.attributeTypeId");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Keeps only the newest photo the profile sync (VMS) delivered for the contact.
     */
    public static void consolidateVmsPhotos(Long contactId) {
        if (contactId == null) return;
        // Only the contact's from_vms = 1 rows are pruned, and its other photos stay. The id is
        // bound once for each placeholder. If the contact has no VMS photos, no row matches and
        // nothing is deleted.
        db().execSQL("DELETE FROM photo WHERE contactId = ? AND from_vms = 1 AND photoId NOT IN "
                + "(SELECT photoId FROM photo WHERE contactId = ? AND from_vms = 1 ORDER BY uploadDateTime DESC, photoId DESC LIMIT 1)",
                new Object[]{contactId, contactId});
    }

    /**
     * Fills the type name and category of complex attributes that lack them.
     */
    public static void fillAttrFields() {
        // Both columns are set whenever either one is null, using the type's current values. If
        // the type is still absent, they stay null, and the row matches again on the next call.
        db().execSQL("UPDATE complex_attribute SET "
                + "attributeTypeName = (SELECT t.name FROM attributetype t WHERE t.attributeTypeId = complex_attribute.attributeTypeId), "
                + "category = (SELECT t.category FROM attributetype t WHERE t.attributeTypeId = complex_attribute.attributeTypeId) "
                + "WHERE attributeTypeName IS NULL OR category IS NULL");
    }
}
