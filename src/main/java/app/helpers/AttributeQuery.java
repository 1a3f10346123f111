/*
 * Reads a contact's attributes and their per-group privacy flags straight from the raw SQLite
 * database. Each query builds SQL text with the ids inserted, runs it under the shared read lock
 * from ReadWriteLocks and converts every cursor row into a result, releasing the lock in a finally
 * block. getAttributes joins the attribute, attribute type, group and membership tables for one
 * contact and group, then hands each row to readAttribute, which depends on the fixed column order
 * of that SELECT. The database handle is fetched once at construction, and refreshDatabase
 * replaces it.
 */
package app.helpers;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import app.core.DebugLog;
import app.core.ReadWriteLocks;
import app.permission.core.DatabaseHolder;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;
import records.AttributeRow;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AttributeQuery {

    private static String tag = DebugLog.tagFor(AttributeQuery.class);

    public String contactName;
    public Long contactId;

    /**
     * Captured when the object is built, so it keeps pointing at the old handle until
     * refreshDatabase is called.
     */
    private SupportSQLiteDatabase database = DatabaseHolder.getDatabase().getRawDatabase();

    public AttributeQuery(Long contact_id, String name) {
        this.contactId = contact_id;
        this.contactName = name;
    }

    /**
     * Reads columns by position, so any change to the SELECT column order in getAttributes must be
     * mirrored here.
     */
    private AttributeRow readAttribute(Cursor cursor) {
        ComplexAttribute attribute = new ComplexAttribute();
        attribute.setAttributeId(cursor.getLong(0));
        attribute.setAttributeTypeId(cursor.getLong(1));
        attribute.setCategory(cursor.getString(3));
        // Columns 4 to 13 hold value1 to value10: i=4 gives j=1, and so on up to i=13 with j=10,
        // and the loop stops at i=14.
        int i = 4;
        int j = 1;
        for (; i < 14; i++, j++) {
            attribute.setValue(j, cursor.getString(i));
        }
        // Passes column 14 (group id), the private flag (true only when column 15 equals 1) and
        // column 16 (attribute group id).
        AttributeRow container = new AttributeRow(attribute, cursor.getLong(14),
                cursor.getInt(15) == 1, cursor.getLong(16));
        container.groupName = cursor.getString(17);
        // Column 2 is the attribute type name.
        container.type = cursor.getString(2);
        return container;
    }

    /**
     * Filters by the cId argument, not the contactId field; keys are attribute ids read as
     * strings.
     */
    public Map<String, Boolean> getPrivacyMap(Long cId) {
        String querySql = "SELECT attributeId,isPrivate FROM attributegroup WHERE contactId="
                + cId;

        Map<String, Boolean> map = new HashMap<String, Boolean>();
        try {

            ReadWriteLocks.getInstance().lockRead();

            Cursor cursor = database.query(querySql);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Only a stored 1 counts as private. A repeated attribute id overwrites the
                    // earlier entry, and no rows gives an empty map.
                    map.put(cursor.getString(0), cursor.getInt(1) == 1 ? true
                            : false);
                }

                cursor.close();
            }
        } finally {
            // Runs even if the query throws, so the read lock is never left held.
            ReadWriteLocks.getInstance().unlockRead();
        }

        return map;
    }

    public List<AttributeRow> getAttributes(Long groupId) {

        StringBuilder sqlStr2 = new StringBuilder(30);
        sqlStr2.append("SELECT ");
        sqlStr2.append("attribute.attributeId AS attr_id, "); // 0
        sqlStr2.append("attribute.attributeTypeId AS type_id, "); // 1
        sqlStr2.append("attributetype.name AS type_name, ");// 2
        sqlStr2.append("category AS type_category,");// 3
        sqlStr2.append("value1, value2, value3, value4, value5, value6, value7, value8, value9, value10,"); // 4...13
        sqlStr2.append("members_tab.groupId AS group_id, ");// 14
        sqlStr2.append("members_tab.private,"); // 15
        sqlStr2.append("members_tab.attributeGroupId AS attr_group_id,"); // 16
        sqlStr2.append("groups.name AS group_name "); // 17
        sqlStr2.append("FROM attribute ");
        sqlStr2.append("INNER JOIN groups ON (members_tab.groupId = groups.groupId) ");
        sqlStr2.append("INNER JOIN attributetype ON (attribute.attributeTypeId = attributetype.attributeTypeId)");
        sqlStr2.append("INNER JOIN  ");
        sqlStr2.append("(");
        sqlStr2.append("SELECT attributeGroupId, groupId, attributeId AS aid, isPrivate AS private ");
        sqlStr2.append("FROM attributegroup ");

        // The contactId field and the groupId argument are both concatenated directly into the SQL
        // text.
        sqlStr2.append("WHERE contactId = ").append(contactId);
        sqlStr2.append(" ");
        sqlStr2.append("AND groupId = ").append(groupId);
        sqlStr2.append(" ");

        sqlStr2.append(")");
        sqlStr2.append(" AS members_tab ON (attribute.attributeId = members_tab.aid) ");
        // Rows come back sorted by attribute group id, then category, then type name, and the
        // LinkedList keeps that order.
        sqlStr2.append("ORDER BY attr_group_id, type_category, type_name");

        List<AttributeRow> rawList = new LinkedList<AttributeRow>();
        try {
            ReadWriteLocks.getInstance().lockRead();

            Cursor cursor = database.query(sqlStr2.toString());

            if (cursor != null) {
                while (cursor.moveToNext())
                    rawList.add(this.readAttribute(cursor));

                cursor.close();
            }
        } finally {
            ReadWriteLocks.getInstance().unlockRead();
        }

        return rawList;

    }

    public void refreshDatabase(){
        this.database = DatabaseHolder.getDatabase().getRawDatabase();
    }

}
