/*
 * Seeds one group, one attribute type and two attributes for contact 100 through raw SQL, linking
 * each attribute to the group with a different isPrivate flag, then checks what AttributeQuery
 * reads back. The privacy map is keyed by attribute id as a string, and attributes are listed per
 * group with the group and type names joined in. A group with no rows gives an empty list.
 */
package app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import records.AttributeRow;

/** A contact's attributes per group with their privacy flags, read by raw SQL. */
@RunWith(RobolectricTestRunner.class)
public class AttributeQueryTest {

    @Before
    public void setUp() {
        AppDatabase db = AppDatabase.shared();
        db.removeAllData();
        // Each test starts from cleared tables and these fixed ids, which the assertions below
        // refer to.
        db.executeWritableQuery("INSERT INTO groups(groupId, name, isGroupOn) VALUES (1, 'Club', 1)");
        db.executeWritableQuery("INSERT INTO attributetype(attributeTypeId, groupId, name, category, from_vms) VALUES (5, 1, 'Mobile', 'phone', 0)");
        db.executeWritableQuery("INSERT INTO attribute(attributeId, contactId, attributeTypeId, groupId, value1, from_vms) VALUES (10, 100, 5, 1, '555-1', 0)");
        db.executeWritableQuery("INSERT INTO attribute(attributeId, contactId, attributeTypeId, groupId, value1, from_vms) VALUES (11, 100, 5, 1, '555-2', 0)");
        db.executeWritableQuery("INSERT INTO attributegroup(attributeGroupId, attributeId, contactId, groupId, isPrivate) VALUES (20, 10, 100, 1, 1)");
        db.executeWritableQuery("INSERT INTO attributegroup(attributeGroupId, attributeId, contactId, groupId, isPrivate) VALUES (21, 11, 100, 1, 0)");
    }

    @Test
    public void privacyMapAndRowsFollowAttributeGroups() {
        AttributeQuery query = new AttributeQuery(100L, "Ann");
        Map<String, Boolean> privacy = query.getPrivacyMap(100L);
        // Attribute 10 has isPrivate 1 and reads true; attribute 11 has 0 and reads false. get
        // returns a Boolean, so a missing key would fail with a NullPointerException on unboxing.
        assertTrue(privacy.get("10"));
        assertFalse(privacy.get("11"));

        List<AttributeRow> rows = query.getAttributes(1L);
        assertEquals(2, rows.size());
        assertEquals("Club", rows.get(0).groupName);
        assertEquals("Mobile", rows.get(0).type);
        // No group 2 exists, so no rows come back.
        assertEquals(0, query.getAttributes(2L).size());
    }
}
