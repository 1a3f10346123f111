/*
 * Runs DirectoryService calls against a DirectoryServer that each test starts and stops, and
 * checks both the returned QueryResult and what reached the server or the app database. Setup sets
 * a device id, clears the database, and gets a token for contact ANN, which most calls then pass.
 * Teardown removes the server address property. The tests cover sign-in by code, the seeded lists,
 * syncs that fill the database, change reports caught through a ProfileSynchronizer subclass,
 * writes seen on the server side, check-in with related accounts, and app hashes.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import androidx.core.util.Pair;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AttributeType;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Favorite;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Feature;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.GroupMemberAndProps;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NewSpot;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NotificationChannel;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Recruit;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.data.ContactInfo;
import app.data.QueryResult;
import app.directory.ProfileSynchronizer;
import app.model.contact.ContactSnapshot;
import app.model.contact.RecruitList;
import app.permission.core.PreferencesManager;
import app.sync.store.GroupDataWriter;
import stubserver.DirectoryServer;

/** Each directory call the app makes, against the stand-in server (a fresh one per test), answers what its seed holds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
public class DirectoryServiceTest {
    private static final long ANN = 1001;
    private DirectoryServer server;
    private String token;

    @Before
    public void startServer() throws Exception {
        // the Firebase installation id, as its listener stores it (Firebase's components do not start here)
        ApiRequests.setDeviceId("test-installation-id");
        // The address the server runs on is read back with getBaseUrl and put in the
        // directory.serverUrl system property before any DirectoryService call is made.
        server = DirectoryServer.start(0);
        System.setProperty("directory.serverUrl", server.getBaseUrl());
        // Clearing the database here means checks such as groupIdsInDatabase see only the rows
        // this test's calls wrote.
        AppDatabase.shared().removeAllData();
        token = server.issueToken(ANN);
    }

    @After
    public void stopServer() {
        // The property is cleared before the server stops, so it is never left pointing at a
        // stopped server after this test.
        System.clearProperty("directory.serverUrl");
        server.stop();
    }

    /**
     * Scans every row and keeps the last value found, so a key present in two rows gives the later
     * row's value; null when no row has the key.
     */
    private static String value(List<ContentValues> rows, String key) {
        String v = null;
        for (ContentValues row : rows) if (row.containsKey(key)) v = row.getAsString(key);
        return v;
    }

    /**
     * A set, so the checks below ignore order and repeated groups; containsAll and equals compare
     * ids only.
     */
    private Set<Long> groupIdsInDatabase() {
        Set<Long> ids = new HashSet<>();
        for (Group g : AppDatabase.shared().groupModel().getAllGroups()) ids.add(g.getGroupId());
        return ids;
    }

    @Test
    public void signInWithCodeThenRefreshTheToken() throws Exception {
        String email = "ben.carter@example.org";
        // The code the server generated for this address is read back through lastCodeFor instead
        // of being typed in.
        assertTrue(DirectoryService.getAuthRequestWithoutSession(email).isSuccess());
        String code = server.lastCodeFor(email);

        // Prefixing "x" makes the code wrong whatever it is, and the failure's key carries the
        // error text.
        QueryResult<ContactSnapshot> wrong = DirectoryService.getOffTopGroupsInfoForUrl(email, "x" + code, null, null);
        assertFalse(wrong.isSuccess());
        assertEquals("Invalid login code", wrong.getKey());

        QueryResult<ContactSnapshot> ok = DirectoryService.getOffTopGroupsInfoForUrl(email, code, null, null);
        assertTrue(ok.getKey(), ok.isSuccess());
        assertEquals("Ben", ok.getValue().getPrimaryContact().contact.getFirstName());
        // The contact id and the new token come back as strings in the ContentValues rows, not in
        // the ContactSnapshot.
        assertEquals("1002", value(ok.getContent(), "contactid"));
        String issued = value(ok.getContent(), "token");
        // Ben's groups (the club and its Tennis section) went to the database
        assertTrue(groupIdsInDatabase().containsAll(Arrays.asList(10L, 12L)));

        // The issued token only works for contact 1002; the VerifyLoginRequest's XML must exist
        // and differ from the token, while a made-up token fails with the key shown.
        QueryResult<VerifyLoginRequest> login = DirectoryService.getFavoriteGroups(1002L, issued, 10L);
        assertTrue(login.getKey(), login.isSuccess());
        assertNotNull(login.getValue().buildRequestXml());
        assertNotEquals(issued, login.getValue().buildRequestXml());
        QueryResult<VerifyLoginRequest> refused = DirectoryService.getFavoriteGroups(1002L, "not-a-token", 10L);
        assertFalse(refused.isSuccess());
        assertEquals("Invalid token or contact", refused.getKey());
    }

    @Test
    public void expiredPhoneCodeIsFlagged() throws Exception {
        String phone = "+1 202 555 0103";
        assertTrue(DirectoryService.getAuthRequest(phone).isSuccess());
        // Codes are expired after the request, so the sign-in fails and the snapshot's flag marks
        // the expired case, as opposed to a wrong code.
        server.expireCodes();
        QueryResult<ContactSnapshot> expired = DirectoryService.getOffTopGroupsInfo(phone, server.lastCodeFor(phone), null, null);
        assertFalse(expired.isSuccess());
        assertTrue(expired.getValue().isFlag());
    }

    @Test
    public void sharedAddressListsItsContactsThenSignsInTheChosenOne() throws Exception {
        String email = "bakers@example.org";
        assertTrue(DirectoryService.getAuthRequestWithoutSession(email).isSuccess());
        String code = server.lastCodeFor(email);
        List<Long> ids = new ArrayList<>();
        // One address matching two contacts gives both in getContacts; the ids are sorted so the
        // check does not depend on the answer's order.
        for (ContactAndProps c : DirectoryService.getOffTopGroupsInfoForUrl(email, code, null, null).getValue().getContacts()) {
            ids.add(c.getContactId());
        }
        Collections.sort(ids);
        assertEquals(Arrays.asList(1001L, 1005L), ids);

        // Passing 1005 as the third argument picks which of the matched contacts becomes the
        // primary one.
        QueryResult<ContactSnapshot> emma = DirectoryService.getOffTopGroupsInfoForUrl(email, code, 1005L, null);
        assertEquals(Long.valueOf(1005), emma.getValue().getPrimaryContact().getContactId());
    }

    @Test
    public void directoryListsAnswerWhatTheSeedHolds() throws Exception {
        List<Favorite> favorites = DirectoryService.getFavorites(ANN, token).getValue();
        assertEquals(2, favorites.size());
        assertEquals(Long.valueOf(1002), favorites.get(0).getFavoriteContactId());

        Map<String, Feature> features = new HashMap<>();
        for (Feature f : DirectoryService.getFeatures(ANN, token).getValue()) features.put(f.getName(), f);
        assertFalse(features.get("activityfeedallowfiles").isEnabled());

        Set<String> statusNames = new HashSet<>();
        for (Status s : DirectoryService.getStatuses(ANN, token).getValue()) statusNames.add(s.getName());
        assertTrue(statusNames.toString(), statusNames.contains("On leave"));

        AttributeType shirt = null;
        for (AttributeType t : DirectoryService.getAttributeTypes(ANN, token).getValue()) if ("Shirt Size".equals(t.getName())) shirt = t;
        assertEquals("S,M,L,XL", shirt.getAllowedValues());

        // The first new spot is group 30, the same group getAnonymousToken joins later in
        // changesReachTheServer.
        assertEquals(30, DirectoryService.getNewSpots(ANN, token).getValue().get(0).getGroupId());

        Set<String> channels = new HashSet<>();
        for (NotificationChannel c : DirectoryService.getNotificationChannels(ANN, token).getValue()) channels.add(c.getName());
        assertEquals(new HashSet<>(Arrays.asList("Club news", "Match results", "Swimming", "Parents")), channels);

        Pair<ContactAndProps, ContactInfo> profile = DirectoryService.getContactPropsById(ANN, token).getValue();
        assertEquals("Baker", profile.first.contact.getLastName());
        // Without any device override the ContactInfo email value is "no"; changesReachTheServer
        // shows it turning to "yes".
        assertEquals("no", profile.second.email);

        Map<Long, Map<String, Recruit>> questions = new HashMap<>();
        // The questions map is keyed by group id, then by the member's uid within that group, here
        // U1002G10 with an empty Recruit.
        questions.put(10L, new HashMap<>(Collections.singletonMap("U1002G10", new Recruit())));
        RecruitList recruits = DirectoryService.getContactsOnDemand(ANN, token, questions).getValue();
        assertEquals(1002, recruits.recruits.get(0).getContactId());
    }

    @Test
    public void contactSyncAndGroupListFillTheDatabase() throws Exception {
        // The call both returns the count and stores the contacts, so the answer and the contact
        // table agree at 11.
        assertEquals(11, (int) DirectoryService.getFavoriteCount(1L, ANN, token).getValue());
        assertEquals(11, AppDatabase.shared().contactModel().countContacts());

        // Given an empty set and ANN, the writer stores exactly the seven groups listed, which
        // includes 12 (Tennis) and the later chess group's parent 10.
        DirectoryService.getGroupList(ANN, token, new GroupDataWriter(new HashSet<Long>(), ANN));
        assertEquals(new HashSet<>(Arrays.asList(10L, 11L, 12L, 13L, 14L, 20L, 21L)), groupIdsInDatabase());
    }

    /** Catches the members the changes answer reports, by section. */
    private static class MemberChanges extends ProfileSynchronizer {
        /**
         * Each override records ids and then calls super, so the synchronizer's own handling still
         * runs on the same members.
         */
        final List<Long> added = new ArrayList<>(), removed = new ArrayList<>();

        MemberChanges() {
            super(ANN, ANN);
        }

        @Override
        public void onMembersAdded(List<GroupMemberAndProps> members) {
            for (GroupMemberAndProps m : members) added.add(m.member.getContactId());
            super.onMembersAdded(members);
        }

        @Override
        public void onMembersRemoved(List<GroupMemberAndProps> members) {
            for (GroupMemberAndProps m : members) removed.add(m.member.getContactId());
            super.onMembersRemoved(members);
        }
    }

    @Test
    public void changesSinceATimeReportDeletedMembersAndAddedGroups() throws Exception {
        // A time far in the future leaves nothing changed since it, so the answer is false.
        assertFalse(DirectoryService.checkFeatureEnabled(ANN, token, "2999-01-01 00:00:00", new MemberChanges()).getValue());

        java.text.SimpleDateFormat stamp = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        // One minute before now, so the deletion and the new group made after it fall inside the
        // window; the format matches the stamp used above, for example 2024-01-01 10:00:00.
        String since = stamp.format(new java.util.Date(System.currentTimeMillis() - 60_000));
        server.deleteContact(1006);
        long chess = server.addGroup(10, "Chess");
        MemberChanges changes = new MemberChanges();
        assertTrue(DirectoryService.checkFeatureEnabled(ANN, token, since, changes).getValue());
        // The deleted contact 1006 is reported twice as removed, and no members are reported
        // added.
        assertEquals(Arrays.asList(1006L, 1006L), changes.removed);
        assertTrue(changes.added.isEmpty());
        assertTrue(groupIdsInDatabase().contains(chess));
    }

    @Test
    public void changesReachTheServer() throws Exception {
        // The pair's first value is the new favourite's id, which changeContact returns unchanged
        // and deleteFavorite later takes; the second value is false here.
        Pair<Long, Boolean> added = DirectoryService.addFavorite(ANN, token, 1006L).getValue();
        assertFalse(added.second);
        assertTrue(server.favoritesOf(ANN).contains(1006L));
        assertEquals(added.first, DirectoryService.changeContact(ANN, token, added.first, 5051L, null, 5052L).getValue());
        assertTrue(DirectoryService.deleteFavorite(ANN, token, added.first).getValue());
        assertFalse(server.favoritesOf(ANN).contains(1006L));

        // As asserted here, sendNotificationTokenOff registers the token with the server and
        // sendNotificationToken removes it again.
        assertTrue(DirectoryService.sendNotificationTokenOff(ANN, token, "fcm-1").isSuccess());
        assertTrue(server.notificationTokensOf(ANN).contains("fcm-1"));
        assertTrue(DirectoryService.sendNotificationToken(ANN, token, "fcm-1").isSuccess());
        assertFalse(server.notificationTokensOf(ANN).contains("fcm-1"));

        // After joining spot group 30, no new spot listed for ANN has ANN as its contact.
        assertTrue(DirectoryService.getAnonymousToken(ANN, token, 30L, null).isSuccess());
        for (NewSpot s : DirectoryService.getNewSpots(ANN, token).getValue()) assertNotEquals(ANN, s.getContactId());

        // profile with settings: the privacy override set on the device is sent and stored
        new PreferencesManager().setTmpHideEmail("yes");
        // Application 107 in group 10 carries the privacy settings; with the hide-email override
        // stored on the device beforehand, the server keeps email hidden as "true" and the profile
        // reports "yes".
        RApplication privacy = new RApplication();
        privacy.setApplicationId(107);
        privacy.setGroupId(10L);
        QueryResult<Pair<ContactAndProps, ContactInfo>> profile = DirectoryService.getContactProps(ANN, token, Collections.singletonList(privacy));
        assertTrue(profile.getKey(), profile.isSuccess());
        assertEquals("yes", profile.getValue().second.email);
        assertEquals("true", server.hideSettingsOf(ANN).get("email"));

        // The signed URL for application 107 is both the target and the "url" parameter of the
        // contact update.
        String update = server.signedAppUrl(107, ANN);
        Map<String, String> params = new HashMap<>();
        params.put("url", update);
        assertTrue(DirectoryService.sendContactUpdate(update, ANN, "10", "2024-01-01 10:00:00", params, false).isSuccess());
    }

    @Test
    public void checkInByCodeAsksForAccountsThenChecksThemIn() throws Exception {
        // Without an account_list the check-in fails and instead lists the related accounts;
        // sending those ids comma-separated checks every listed account in to registration 501.
        Map<String, String> checkIn = new HashMap<>();
        checkIn.put("registration_id", "501");
        checkIn.put("action_type", "checkin");
        checkIn.put("code", "RUN501");
        QueryResult<ContactParser> choose = DirectoryService.checkUserInRequest(server.signedAppUrl(105, ANN), checkIn);
        assertFalse(choose.isSuccess());
        List<Long> accounts = new ArrayList<>();
        for (model.AccountItem a : choose.getValue().getRelatedAccounts()) accounts.add(a.getAccountId());
        assertEquals(Arrays.asList(1001L, 1005L), accounts);

        checkIn.put("account_list", "1001,1005");
        QueryResult<ContactParser> done = DirectoryService.checkUserInRequest(server.signedAppUrl(105, ANN), checkIn);
        assertTrue(done.getKey(), done.isSuccess());
        assertTrue(done.getValue().isCheckedIn());
        assertEquals(new HashSet<>(Arrays.asList(1001L, 1005L)), server.checkedInTo(501));
    }

    @Test
    public void badContentReportAndAppHashes() throws Exception {
        // The server records the report with the item id F101-1 and the type "S" for the reason
        // "Spam".
        assertTrue(DirectoryService.updateContact(ANN, token, 10L, "Spam", 101L, "F101-1", "post", null, "1002", "Not nice").getValue());
        Map<String, String> report = server.reports().get(0);
        assertEquals("F101-1", report.get("itemId"));
        assertEquals("S", report.get("reportType"));

        // getAppHash gives a two-element array, and both entries must be present.
        String[] hash = DirectoryService.getAppHash(ANN, token, "101", "U1001G10", "G10").getValue();
        assertNotNull(hash[0]);
        assertNotNull(hash[1]);

        RApplication feed = new RApplication();
        feed.setApplicationId(101);
        feed.setGroupId(10L);
        feed.setExtGroupID("G10");
        feed.setUid("U1001G10");
        feed.setViewer_xml_url(server.getBaseUrl() + "apps/101/feed?app=101");
        // Signing the feed application gives it a viewer hash as long as the hash from getAppHash
        // and a URL with the hash attached.
        RApplication signed = DirectoryService.getAppsHashes(ANN, token, Collections.singletonList(feed)).getValue().get(0);
        assertEquals(hash[0].length(), signed.getViewer_hash().length());
        assertNotNull(signed.getUrlWithHash());
    }
}
