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
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NewSpot;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NotificationChannel;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Recruit;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Status;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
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
import app.sync.store.GroupDataWriter;
import stubserver.DirectoryServer;

/** Each directory call the app makes, against the stand-in server, answers what its seed holds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
public class DirectoryServiceTest {
    private static DirectoryServer server;
    private static final long ANN = 1001;
    private String token;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DirectoryServer.start(0);
        System.setProperty("directory.serverUrl", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("directory.serverUrl");
        server.stop();
    }

    @Before
    public void signIn() {
        AppDatabase.shared().removeAllData();
        token = server.issueToken(ANN);
    }

    private static String value(List<ContentValues> rows, String key) {
        String v = null;
        for (ContentValues row : rows) if (row.containsKey(key)) v = row.getAsString(key);
        return v;
    }

    @Test
    public void signInByEmailOrPhoneThenLoginVerify() throws Exception {
        String email = "ben.carter@example.org";
        assertTrue(DirectoryService.getAuthRequestWithoutSession(email).isSuccess());
        String code = server.lastCodeFor(email);

        QueryResult<ContactSnapshot> wrong = DirectoryService.getOffTopGroupsInfoForUrl(email, "x" + code, null, null);
        assertFalse(wrong.isSuccess());
        assertEquals("Invalid login code", wrong.getKey());

        QueryResult<ContactSnapshot> ok = DirectoryService.getOffTopGroupsInfoForUrl(email, code, null, null);
        assertTrue(ok.getKey(), ok.isSuccess());
        ContactAndProps me = ok.getValue().getPrimaryContact();
        assertEquals(Long.valueOf(1002), me.getContactId());
        assertEquals("Ben", me.contact.getFirstName());
        assertEquals("1002", value(ok.getContent(), "contactid"));
        String issued = value(ok.getContent(), "token");
        assertNotNull(issued);
        // Ben's groups (Riverside Sports Club and its Tennis section) went to the database
        Set<Long> groupIds = new HashSet<>();
        for (Group g : AppDatabase.shared().groupModel().getAllGroups()) groupIds.add(g.getGroupId());
        assertTrue(groupIds.toString(), groupIds.contains(10L) && groupIds.contains(12L));

        // re-login with the issued token: a new token comes back; a wrong token gets the server's message
        QueryResult<VerifyLoginRequest> login = DirectoryService.getFavoriteGroups(1002L, issued, 10L);
        assertTrue(login.getKey(), login.isSuccess());
        assertNotNull(login.getValue().buildRequestXml());
        assertNotEquals(issued, login.getValue().buildRequestXml());
        QueryResult<VerifyLoginRequest> refused = DirectoryService.getFavoriteGroups(1002L, "not-a-token", 10L);
        assertFalse(refused.isSuccess());
        assertEquals("Invalid token or contact", refused.getKey());

        // by phone; an expired code is flagged
        String phone = "+1 202 555 0103";
        assertTrue(DirectoryService.getAuthRequest(phone).isSuccess());
        server.expireCodes();
        QueryResult<ContactSnapshot> expired = DirectoryService.getOffTopGroupsInfo(phone, server.lastCodeFor(phone), null, null);
        assertFalse(expired.isSuccess());
        assertTrue(expired.getValue().isFlag());
        assertTrue(DirectoryService.getAuthRequest(phone).isSuccess());
        QueryResult<ContactSnapshot> chloe = DirectoryService.getOffTopGroupsInfo(phone, server.lastCodeFor(phone), null, null);
        assertEquals(Long.valueOf(1003), chloe.getValue().getPrimaryContact().getContactId());
    }

    @Test
    public void sharedAddressListsItsContactsThenSignsInTheChosenOne() throws Exception {
        String email = "bakers@example.org";
        assertTrue(DirectoryService.getAuthRequestWithoutSession(email).isSuccess());
        String code = server.lastCodeFor(email);
        QueryResult<ContactSnapshot> choice = DirectoryService.getOffTopGroupsInfoForUrl(email, code, null, null);
        List<Long> ids = new ArrayList<>();
        for (ContactAndProps c : choice.getValue().getContacts()) ids.add(c.getContactId());
        Collections.sort(ids);
        assertEquals(java.util.Arrays.asList(1001L, 1005L), ids);

        QueryResult<ContactSnapshot> emma = DirectoryService.getOffTopGroupsInfoForUrl(email, code, 1005L, null);
        assertTrue(emma.getKey(), emma.isSuccess());
        assertEquals(Long.valueOf(1005), emma.getValue().getPrimaryContact().getContactId());
    }

    @Test
    public void directoryListsAnswerWhatTheSeedHolds() throws Exception {
        List<Favorite> favorites = DirectoryService.getFavorites(ANN, token).getValue();
        assertEquals(2, favorites.size());
        assertEquals(Long.valueOf(1002), favorites.get(0).getFavoriteContactId());
        assertEquals(Long.valueOf(5011), favorites.get(0).getDefaultEmailAttributeId());

        Map<String, Feature> features = new HashMap<>();
        for (Feature f : DirectoryService.getFeatures(ANN, token).getValue()) features.put(f.getName(), f);
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", features.get("selfCheckInUUID").getValue());
        assertFalse(features.get("activityfeedallowfiles").isEnabled());

        List<Status> statuses = DirectoryService.getStatuses(ANN, token).getValue();
        Set<String> statusNames = new HashSet<>();
        for (Status s : statuses) statusNames.add(s.getName());
        assertTrue(statusNames.toString(), statusNames.contains("On leave"));

        AttributeType shirt = null;
        for (AttributeType t : DirectoryService.getAttributeTypes(ANN, token).getValue()) if ("Shirt Size".equals(t.getName())) shirt = t;
        assertEquals("S,M,L,XL", shirt.getAllowedValues());

        List<NewSpot> spots = DirectoryService.getNewSpots(ANN, token).getValue();
        assertEquals(30, spots.get(0).getGroupId());

        Set<String> channels = new HashSet<>();
        for (NotificationChannel c : DirectoryService.getNotificationChannels(ANN, token).getValue()) channels.add(c.getName());
        assertEquals(new HashSet<>(java.util.Arrays.asList("Club news", "Match results", "Swimming", "Parents")), channels);

        QueryResult<Pair<ContactAndProps, ContactInfo>> profile = DirectoryService.getContactPropsById(ANN, token);
        assertEquals("Baker", profile.getValue().first.contact.getLastName());
        assertEquals("false", profile.getValue().second.email);

        Map<String, Recruit> asked = new HashMap<>();
        asked.put("U1002G10", new Recruit());
        Map<Long, Map<String, Recruit>> questions = new HashMap<>();
        questions.put(10L, asked);
        RecruitList recruits = DirectoryService.getContactsOnDemand(ANN, token, questions).getValue();
        assertEquals(1002, recruits.recruits.get(0).getContactId());
    }

    @Test
    public void syncCallsStoreTheSeedInTheDatabase() throws Exception {
        int count = DirectoryService.getFavoriteCount(1L, ANN, token).getValue();
        assertEquals(11, count);
        assertEquals(11, AppDatabase.shared().contactModel().countContacts());

        DirectoryService.getGroupList(ANN, token, new GroupDataWriter(new HashSet<Long>(), ANN));
        Set<Long> groupIds = new HashSet<>();
        for (Group g : AppDatabase.shared().groupModel().getAllGroups()) groupIds.add(g.getGroupId());
        assertEquals(new HashSet<>(java.util.Arrays.asList(10L, 11L, 12L, 13L, 20L, 21L)), groupIds);

        assertTrue(DirectoryService.checkFeatureEnabled(ANN, token, "2000-01-01 00:00:00", new ProfileSynchronizer(1L, ANN)).getValue());
        assertFalse(DirectoryService.checkFeatureEnabled(ANN, token, "2999-01-01 00:00:00", new ProfileSynchronizer(1L, ANN)).getValue());
    }

    @Test
    public void changesReachTheServer() throws Exception {
        Pair<Long, Boolean> added = DirectoryService.addFavorite(ANN, token, 1006L).getValue();
        assertFalse(added.second);
        assertTrue(server.favoritesOf(ANN).contains(1006L));
        assertEquals(added.first, DirectoryService.changeContact(ANN, token, added.first, 5051L, null, 5052L).getValue());
        assertTrue(DirectoryService.deleteFavorite(ANN, token, added.first).getValue());
        assertFalse(server.favoritesOf(ANN).contains(1006L));

        assertTrue(DirectoryService.sendNotificationTokenOff(ANN, token, "fcm-1").isSuccess());
        assertTrue(server.notificationTokensOf(ANN).contains("fcm-1"));
        assertTrue(DirectoryService.sendNotificationToken(ANN, token, "fcm-1").isSuccess());
        assertFalse(server.notificationTokensOf(ANN).contains("fcm-1"));

        assertTrue(DirectoryService.getAnonymousToken(ANN, token, 30L, null).isSuccess());
        for (NewSpot s : DirectoryService.getNewSpots(ANN, token).getValue()) assertNotEquals(ANN, s.getContactId());

        // profile with settings: the privacy app's hide overrides are sent and stored
        RApplication privacy = new RApplication();
        privacy.setApplicationId(107);
        privacy.setGroupId(10L);
        QueryResult<Pair<ContactAndProps, ContactInfo>> profile = DirectoryService.getContactProps(ANN, token, Collections.singletonList(privacy));
        assertTrue(profile.getKey(), profile.isSuccess());
        assertEquals(Long.valueOf(ANN), profile.getValue().first.getContactId());

        // contact update to the privacy app's signed URL, and a check-in by code to the check-in app's
        String update = server.signedAppUrl(107, ANN);
        Map<String, String> params = new HashMap<>();
        params.put("url", update);
        assertTrue(DirectoryService.sendContactUpdate(update, ANN, "10", "2024-01-01 10:00:00", params, false).isSuccess());

        Map<String, String> checkIn = new HashMap<>();
        checkIn.put("registration_id", "501");
        checkIn.put("action_type", "checkin");
        checkIn.put("code", "RUN501");
        QueryResult<ContactParser> choose = DirectoryService.checkUserInRequest(server.signedAppUrl(105, ANN), checkIn);
        assertFalse(choose.isSuccess());
        List<Long> accounts = new ArrayList<>();
        for (model.AccountItem a : choose.getValue().getRelatedAccounts()) accounts.add(a.getAccountId());
        assertEquals(java.util.Arrays.asList(1001L, 1005L), accounts);
        checkIn.put("account_list", "1001,1005");
        QueryResult<ContactParser> done = DirectoryService.checkUserInRequest(server.signedAppUrl(105, ANN), checkIn);
        assertTrue(done.getKey(), done.isSuccess());
        assertTrue(done.getValue().isCheckedIn());
        assertEquals(new HashSet<>(java.util.Arrays.asList(1001L, 1005L)), server.checkedInTo(501));
    }
}
