/*
 * Checks FeatureSyncer.replaceFeatures against a database holding three groups, one membership for
 * contact 100 and a leftover my_features row. The features belong to groups 2 and 9, and one of
 * them is disabled. After the call, my_features must hold only the enabled feature of the group
 * the contact belongs to, stored under that group's top-level id, and the leftover row must be
 * gone.
 */
package app.feature;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Feature;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.GroupMember;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/** replaceFeatures rebuilds my_features from the enabled features of the contact's groups. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
public class FeatureSyncerTest {

    /**
     * Top-level groups here have a null parent and themselves as the top-level id.
     */
    private static Group group(long id, Long parent, long top) {
        Group g = new Group();
        g.setGroupId(id);
        g.setParentGroupId(parent);
        g.setTopLevelGroupId(top);
        g.setName("g" + id);
        return g;
    }

    private static Feature feature(long id, long groupId, String name, boolean enabled) {
        Feature f = new Feature();
        f.setFeatureId(id);
        f.setGroupId(groupId);
        f.setName(name);
        f.setEnabled(enabled);
        return f;
    }

    @Test
    public void myFeaturesHoldTheEnabledFeaturesOfMyGroupsByTopLevelGroup() {
        AppDatabase db = AppDatabase.shared();
        db.removeAllData();
        // Group 2 is a child of group 1, so its features are filed under top-level id 1. Group 9
        // has no members.
        db.groupModel().insert(Arrays.asList(group(1, null, 1), group(2, 1L, 1), group(9, null, 9)));
        GroupMember me = new GroupMember();
        me.setGroupMemberId(1);
        me.setGroupId(2);
        me.setContactId(100L);
        db.groupMemberModel().insert(Collections.singletonList(me));
        // Inserted with raw SQL so the row exists outside the syncer. It must not survive
        // replaceFeatures.
        db.executeWritableQuery("INSERT INTO my_features(feature_name, topLevelGroupId, enabled) VALUES ('stale', 1, 1)");

        new FeatureSyncer(100L).replaceFeatures(Arrays.asList(feature(1, 2, "posts", true),
                feature(2, 2, "files", false), feature(3, 9, "photos", true)));

        // Expected result: posts from group 2 is kept under id 1; files is dropped as disabled;
        // photos is dropped because the contact is not in group 9; stale is removed.
        try (Cursor c = db.runQuery("SELECT feature_name, topLevelGroupId FROM my_features")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("posts", c.getString(0));
            assertEquals(1, c.getLong(1));
        }
    }
}
