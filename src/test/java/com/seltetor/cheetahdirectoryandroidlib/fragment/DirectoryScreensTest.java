package com.seltetor.cheetahdirectoryandroidlib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.NavigationActivity;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.ComplexHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.ApiRequests;
import api.DirectoryService;
import app.menu.MenuEntryType;
import app.sync.store.GroupDataWriter;
import stubserver.DirectoryServer;

/** The directory screens in the main screen, on the data a sync with the stand-in server leaves. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
public class DirectoryScreensTest {
    private static final long ANN = 1001;
    private DirectoryServer server;
    private String token;
    private NavigationActivity nav;

    @Before
    public void setUp() throws Exception {
        // the Firebase installation id, as its listener stores it (Firebase's components do not start here)
        java.lang.reflect.Method setId = ApiRequests.class.getDeclaredMethod("setDeviceId", String.class);
        setId.setAccessible(true);
        setId.invoke(null, "test-installation-id");
        server = DirectoryServer.start(0);
        System.setProperty("directory.serverUrl", server.getBaseUrl());
        token = server.issueToken(ANN);
        AppDatabase db = AppDatabase.shared();
        db.removeAllData();
        // the sync's steps: contacts, groups, favourites, attribute types, then the joined tables
        DirectoryService.getFavoriteCount(1L, ANN, token);
        DirectoryService.getGroupList(ANN, token, new GroupDataWriter(new HashSet<Long>(), ANN));
        db.favoriteDao().sync(DirectoryService.getFavorites(ANN, token).getValue());
        db.attributeTypeModel().sync(DirectoryService.getAttributeTypes(ANN, token).getValue());
        ComplexHelper.recreateComplexContacts();
        ComplexHelper.recreateComplexAttributes();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class);
        intent.putExtra("myContactId", ANN);
        intent.putExtra("token", token);
        nav = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        System.clearProperty("directory.serverUrl");
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Opens a menu entry the way the navigation menu does. */
    private Fragment open(MenuEntryType type) {
        NavigationListFragment menu = (NavigationListFragment) nav.getSupportFragmentManager().findFragmentByTag("inner_applauncher");
        Fragment f = menu.createFragmentForItem(NavigationListFragment.Companion.createItemForType(type));
        nav.replaceFragment(f, type.name());
        idle();
        return f;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView alpha = list.getChildAt(i).findViewById(R.id.alpha_contact);
            TextView name = list.getChildAt(i).findViewById(R.id.first_name);
            names.add((alpha.getVisibility() == View.VISIBLE ? alpha.getText() + ":" : "") + name.getText());
        }
        return names;
    }

    @Test
    public void contactListShowsSyncedContactsInLetterSectionsAndSearchNarrows() throws Exception {
        Fragment f = open(MenuEntryType.Contacts);
        RecyclerView list = f.requireView().findViewById(R.id.fast_scroll_rv);
        await(() -> list.getChildCount() > 0);
        List<String> all = rows(list);
        assertEquals("B:Baker, Ann", all.get(0));
        assertEquals("Baker, Emma", all.get(1));

        SearchView search = f.requireView().findViewById(R.id.searchbox);
        search.setQuery("carter", false);
        await(() -> rows(list).size() == 1);
        assertEquals("C:Carter, Ben", rows(list).get(0));
    }
}
