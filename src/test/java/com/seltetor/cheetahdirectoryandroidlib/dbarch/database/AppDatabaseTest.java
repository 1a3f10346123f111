/*
 * Checks the Room queries the directory screens use, on AppDatabase.shared(), which setUp empties
 * with removeAllData before each test. The helpers group and member build rows. Tests insert
 * through the DAOs, then check counts, joins and lookups, or read a table through a runQuery
 * cursor where the assertion needs raw columns.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.SyncedModelDao;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Favorite;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.GroupMember;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.StatusType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The queries the directory screens rest on, on the app's own Room database. */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    private AppDatabase db;

    @Before
    public void setUp() {
        db = AppDatabase.shared();
        db.removeAllData();
    }

    /**
     * A null parent marks a top-level group, and top names the top-level group, which is its own
     * id for a top-level group.
     */
    private static Group group(long id, Long parent, long top, String name) {
        Group g = new Group();
        g.setGroupId(id);
        g.setParentGroupId(parent);
        g.setTopLevelGroupId(top);
        g.setName(name);
        return g;
    }

    private static GroupMember member(long id, long groupId, long contactId) {
        GroupMember m = new GroupMember();
        m.setGroupMemberId(id);
        m.setGroupId(groupId);
        m.setContactId(contactId);
        // extUserId is derived from the contact id, so a lookup's result can be checked by value,
        // for example u101.
        m.setExtUserId("u" + contactId);
        return m;
    }

    @Test
    public void topLevelAndSubGroupsWithMemberCounts() {
        // Club (1) has the sub-groups Board (2) and Choir (3), and Other (9) is a second top-level
        // group, so the top-level count is 2.
        db.groupModel().insert(Arrays.asList(group(1, null, 1, "Club"), group(2, 1L, 1, "Board"),
                group(3, 1L, 1, "Choir"), group(9, null, 9, "Other")));
        // Board holds contacts 100 and 101 and Choir holds 100, which gives member counts of 2 and
        // then 1.
        db.groupMemberModel().insert(Arrays.asList(member(10, 2, 100), member(11, 2, 101), member(12, 3, 100)));

        assertEquals(2, db.groupModel().getTopLevelGroupsCount());
        List<Group.WithMCount> subs = db.groupModel().getSubGroupsWithMcount(1L);
        assertEquals(2, subs.size());
        assertEquals("Board", subs.get(0).group.getName());
        assertEquals(2, subs.get(0).mcount);
        assertEquals(1, subs.get(1).mcount);
        assertEquals(2, db.contactModel().countContactsInGroup(2L));
        // Contact 101 is not yet a member of top-level group 1, so the lookup from sub-group 2
        // returns null. After member 13 adds it to group 1, the lookup returns u101.
        assertNull(db.groupMemberModel().getExtUserIdFromTopLevelGroupMember(101L, 2L));
        db.groupMemberModel().insert(Collections.singletonList(member(13, 1, 101)));
        assertEquals("u101", db.groupMemberModel().getExtUserIdFromTopLevelGroupMember(101L, 2L).getExtUserId());
    }

    @Test
    public void favoritesAndApplicationsByType() {
        Favorite f = new Favorite();
        f.setFavoriteId(5);
        f.setContactId(100L);
        f.setFavoriteContactId(200L);
        db.favoriteDao().insert(f);
        // A favorite saved without a default email attribute reports -1.
        assertEquals(-1, db.favoriteDao().getFavorite(100L, 200L).getDefaultEmailAttributeIdOrN1());
        db.favoriteDao().removeByContactId(100L, 200L);
        assertNull(db.favoriteDao().getFavorite(100L, 200L));

        RApplication cal = new RApplication();
        cal.setApplicationId(7);
        cal.setGroupId(1L);
        cal.setType("calendar");
        RApplication feed = new RApplication();
        feed.setApplicationId(8);
        feed.setGroupId(1L);
        feed.setType("feed");
        db.applicationModel().insert(Arrays.asList(cal, feed));
        // Of the two applications, only the calendar one loads as a calendar application. The
        // lookup by group and type finds feed id 8, and the count given CALENDAR matches the row
        // stored as calendar.
        assertEquals(1, db.applicationModel().loadCalendarApplications().size());
        assertEquals(8, db.applicationModel().getApplicationByGroupIdAndType(1L, "feed").getApplicationId());
        assertEquals(1, db.applicationModel().getApplicationsCountByAppType("CALENDAR"));
    }

    @Test
    public void deleteByAbsentFromSyncKeepsOnlySyncedRows() {
        StatusType kept = new StatusType();
        kept.setStatusTypeId(1);
        kept.setGroupId(3);
        StatusType dropped = new StatusType();
        dropped.setStatusTypeId(3);
        dropped.setGroupId(1);
        db.statusTypeModel().insert(Arrays.asList(kept, dropped));
        // Only kept is registered as synced under sync id 42, so deleteByAbsentFromSync(42) must
        // remove dropped. The ids are crossed (1 with group 3, 3 with group 1), so checking both
        // columns shows which row survived.
        SyncedModelDao.insertSyncedModels(42L, Collections.singletonList(kept));

        db.statusTypeModel().deleteByAbsentFromSync(42L);

        Cursor c = db.runQuery("SELECT statusTypeId, groupId FROM statustype");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(1, c.getLong(0));
        assertEquals(3, c.getLong(1));
        c.close();
    }

    @Test
    public void removeAllDataEmptiesEveryTable() {
        db.groupModel().insert(group(1, null, 1, "Club"));
        // my_features is written with raw SQL, so the test also shows that removeAllData empties
        // tables the DAOs do not write.
        db.executeWritableQuery("INSERT INTO my_features(feature_name, topLevelGroupId, enabled) VALUES ('x', 1, 1)");

        db.removeAllData();

        assertNull(db.groupModel().getGroup(1L));
        Cursor c = db.runQuery("SELECT COUNT(*) FROM my_features");
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        c.close();
        // getOffTopGroups still returns a non-null result on an empty database.
        assertNotNull(db.getOffTopGroups());
    }
}
