/*
 * Starts a local DirectoryServer for the class and points the app at it. Each case builds an
 * RApplication whose viewer_xml_url addresses the server's apps/<id>/<type> path, wraps it in a
 * ListParserManager with its hash parameters, and calls fetchList for a typed list. The first test
 * reads check-in items, feed posts and contact fields with a valid token. The second checks that a
 * bad token and a refused hash each surface as a distinct exception carrying the server's message.
 */
package com.seltetor.cheetahdirectoryandroidlib.sync.parsers.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.hash.HashParamsBuilder;
import app.parse.ContactField;
import app.parser.ParserConfig;
import stubserver.DirectoryServer;

/** The apps' item lists, fetched and parsed the way the syncers do, from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
public class ListParserManagerTest {
    private static DirectoryServer server;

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

    /**
     * Every app belongs to group 10 with external id "G10". The id appears twice in the URL: id
     * 105 with type checkin gives <base>apps/105/checkin?app=105. The concatenation relies on
     * getBaseUrl ending with a slash.
     */
    private static RApplication app(long id, String type) {
        RApplication a = new RApplication();
        a.setApplicationId(id);
        a.setGroupId(10L);
        a.setExtGroupID("G10");
        a.setType(type);
        a.setViewer_xml_url(server.getBaseUrl() + "apps/" + id + "/" + type + "?app=" + id);
        return a;
    }

    /**
     * ParserConfig and HashParamsBuilder get the same "U1001G10" and "G10" pair, plus contact 1001
     * and the given token. A fresh manager is built for each fetch.
     */
    private static ListParserManager manager(RApplication a, String token) {
        ParserConfig config = new ParserConfig("U1001G10", "G10");
        config.hashParams = new HashParamsBuilder(a, "U1001G10", "G10", 1001L, token);
        return new ListParserManager(config, a);
    }

    @Test
    public void checkInFeedAndContactFieldListsParse() throws Exception {
        String token = server.issueToken(1001);

        RApplication checkIn = app(105, "checkin");
        Map<Long, CheckInItem> items = new HashMap<>();
        // Items are keyed by registration id, so the checks don't depend on the order the list
        // arrives in.
        for (CheckInItem i : manager(checkIn, token).fetchList(checkIn.getViewer_xml_url(), CheckInItem.class)) items.put(i.getRegistrationId(), i);
        assertEquals("Saturday training", items.get(501L).getName());
        assertEquals("RUN501", items.get(501L).getCode());
        assertTrue(items.get(501L).isRequire_check_in_gps());
        assertEquals(CheckInItem.ServerCheckInType.IN_ONLY, items.get(502L).getType());
        // the hash the server issued is kept on the application for the next list
        assertTrue(checkIn.getViewer_hash() != null);

        RApplication feed = app(101, "feed");
        List<AppSubItem> posts = manager(feed, token).fetchList(feed.getViewer_xml_url(), AppSubItem.class);
        Map<String, AppSubItem> byName = new HashMap<>();
        for (AppSubItem p : posts) byName.put(p.getName(), p);
        // The size comes from the list itself, so it still counts all four posts even if two
        // shared a name in byName.
        assertEquals(4, posts.size());
        assertEquals("A blue towel was left in the changing room.", byName.get("Lost and found").getDescription());

        RApplication fields = app(108, "profile_update");
        List<ContactField> mine = manager(fields, token).fetchList(fields.getViewer_xml_url() + "&uwectype=xml", ContactField.class);
        boolean phone = false;
        for (ContactField f : mine) if ("+1 202 555 0101".equals(f.getValue())) phone = true;
        // The list's toString is the failure message, so a failing run shows what was parsed.
        assertTrue(mine.toString(), phone);
    }

    @Test
    public void refusalsCarryTheServersMessage() throws Exception {
        RApplication feed = app(101, "feed");
        try {
            // An unknown token must fail as a HashRequestException carrying the server's text,
            // before any list is returned.
            manager(feed, "not-a-token").fetchList(feed.getViewer_xml_url(), AppSubItem.class);
            fail("no error");
        } catch (HashRequestException e) {
            assertEquals("Invalid token or contact", e.getMessage());
        }

        // a hash for another user is refused by the app's server with its message
        feed.setViewer_hash("0123");
        feed.setTimestamp("1");
        feed.setUid("U1001G10");
        // The expiration is set 60,000 ms past now, so the hash stored on the application has not
        // expired when the fetch runs.
        feed.setExpiration_time(String.valueOf(System.currentTimeMillis() + 60000));
        try {
            manager(feed, server.issueToken(1001)).fetchList(feed.getViewer_xml_url(), AppSubItem.class);
            fail("no error");
        } catch (BaseOutsideParserManager.OutsideConnectionException e) {
            assertEquals("Invalid hash", e.getMessage());
        }
    }
}
