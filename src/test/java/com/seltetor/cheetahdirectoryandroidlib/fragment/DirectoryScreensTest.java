/*
 * Robolectric tests that drive the directory screens against a DirectoryServer on a free local
 * port: the contact list, a contact's detail with its actions, favourites, the group listing and
 * the contact filter. setUp replays the sync steps straight through DirectoryService and the DAOs,
 * then stores the token and chosen group and launches NavigationActivity, so every test starts
 * from the same local database. Helpers reach screens the way taps do (open, openContact,
 * openGroups, tapGroup) and read back what is drawn (rows, attributeValues, groupRows). The main
 * looper only runs posted work when idle, await or settle advance it. Tests check both the screens
 * and what the shared server recorded.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.NavigationActivity;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Favorite;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.ComplexHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.TestDeviceId;
import api.DirectoryService;
import app.feature.FeatureSyncer;
import app.permission.core.PreferencesManager;
import app.menu.MenuEntryType;
import app.sync.store.GroupDataWriter;
import stubserver.DirectoryServer;

/** The directory screens in the main screen, on the data a sync with the stand-in server leaves. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
public class DirectoryScreensTest {
    /**
     * Contact id of the signed-in user; the token, favourites and default-phone checks are all
     * keyed by it.
     */
    private static final long ANN = 1001;
    private DirectoryServer server;
    private String token;
    private NavigationActivity nav;

    @Before
    public void setUp() throws Exception {
        // the Firebase installation id, as its listener stores it (Firebase's components do not start here)
        TestDeviceId.set("test-installation-id");
        // Port 0 lets the server choose a free port, so the base URL exists only after start; that
        // is why the property is set from getBaseUrl afterwards.
        server = DirectoryServer.start(0);
        System.setProperty("directory.serverUrl", server.getBaseUrl());
        token = server.issueToken(ANN);
        // a group nobody has joined yet
        server.addGroup(10, "Chess");
        // The database is shared between tests, so it is emptied before the replayed sync writes
        // into it.
        AppDatabase db = AppDatabase.shared();
        db.removeAllData();
        // the sync's steps: contacts, groups, favourites, attribute types, then the joined tables
        DirectoryService.getFavoriteCount(1L, ANN, token);
        // Unlike the calls below, the group list is not returned for a DAO to sync; it is handed
        // to a GroupDataWriter built for ANN.
        DirectoryService.getGroupList(ANN, token, new GroupDataWriter(new HashSet<Long>(), ANN));
        db.favoriteDao().sync(DirectoryService.getFavorites(ANN, token).getValue());
        db.attributeTypeModel().sync(DirectoryService.getAttributeTypes(ANN, token).getValue());
        new FeatureSyncer(ANN).replaceFeatures(DirectoryService.getFeatures(ANN, token).getValue());
        // The joined tables are rebuilt last, over the rows the loads above have just written.
        ComplexHelper.recreateComplexContacts();
        ComplexHelper.recreateComplexAttributes();
        // sign-in keeps the token and chooses the first group, whose home page the main screen shows
        new PreferencesManager().saveTokenForContact(ANN, token, ANN);
        UserAccountData.updateUserDataWithUIChosenGroup(10L);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class);
        intent.putExtra("myContactId", ANN);
        intent.putExtra("token", token);
        // setup() takes the activity through create, start and resume; idle() then runs the work
        // those steps posted to the main looper.
        nav = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // The property is cleared and the server stopped, so the next test's setUp starts a new
        // server and publishes its own URL.
        System.clearProperty("directory.serverUrl");
        server.stop();
    }

    private static void idle() {
        // Runs only tasks already due on the paused main looper; delayed tasks wait until the
        // clock is advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 10 s of wall time. Each round advances the looper clock by 50 ms and sleeps
     * 10 ms, so results that background threads post can arrive. The final assert checks the
     * condition once more, so a condition that turns true on the last round still passes;
     * otherwise it fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Opens a menu entry the way the navigation menu does. */
    private Fragment open(MenuEntryType type) {
        // The navigation menu fragment is found by its tag. It builds the fragment for the entry,
        // which replaceFragment then shows under the type's name as tag. The caller gets that same
        // instance back and can read its views after idle.
        NavigationListFragment menu = (NavigationListFragment) nav.getSupportFragmentManager().findFragmentByTag("inner_applauncher");
        Fragment f = menu.createFragmentForItem(NavigationListFragment.Companion.createItemForType(type));
        nav.replaceFragment(f, type.name());
        idle();
        return f;
    }

    /**
     * Reads only the rows currently laid out, not the whole adapter, so a count means visible
     * rows. A row whose letter header shows "X" and whose name is "Name" becomes "X:Name"; a row
     * with its header hidden gives just "Name".
     */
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
        // The paged list fills asynchronously and has no children until the await sees one.
        await(() -> list.getChildCount() > 0);
        List<String> all = rows(list);
        // Only the first row of a letter section shows the letter; the second row, under the same
        // letter, has none.
        assertEquals("B:Baker, Ann", all.get(0));
        assertEquals("Baker, Emma", all.get(1));

        SearchView search = f.requireView().findViewById(R.id.searchbox);
        // Passing false leaves the query unsubmitted, so the list narrows on the text change
        // alone.
        search.setQuery("carter", false);
        await(() -> rows(list).size() == 1);
        assertEquals("C:Carter, Ben", rows(list).get(0));

        // no match: the no-items message in place of the list
        search.setQuery("zzzz", false);
        TextView empty = f.requireView().findViewById(R.id.empty_info);
        // With no match the list is hidden rather than emptied, so the wait is on its visibility
        // and not on its row count.
        await(() -> list.getVisibility() == View.GONE);
        assertTrue(empty.isShown());
        assertEquals(nav.getString(R.string.contact_listing_no_items), empty.getText().toString());
    }

    private Fragment current() {
        // New screens from replaceFragment and from row taps land in content_frame, so this is the
        // screen now shown.
        return nav.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps a contact's row in the contact list, as the user does. */
    private ContactListFragment openContact(String name) throws Exception {
        Fragment f = open(MenuEntryType.Contacts);
        RecyclerView list = f.requireView().findViewById(R.id.fast_scroll_rv);
        await(() -> list.getChildCount() > 0);
        // The adapter's PagedList holds every loaded contact, including those off screen, so the
        // target's position can be found and scrolled into the laid-out rows before it is tapped.
        androidx.paging.PagedList<com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexContact> contacts =
                ((adapters.ContactsAdapter) list.getAdapter()).getCurrentList();
        for (int i = 0; i < contacts.size(); i++) {
            // There is no break here, so if two contacts share the name, the last position wins.
            if (name.equals(contacts.get(i).getName())) list.scrollToPosition(i);
        }
        idle();
        await(() -> rows(list).stream().anyMatch(r -> r.endsWith(name)));
        // The name TextView is matched exactly, so a row whose header letter is showing still
        // matches. Every laid-out match is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.first_name);
            if (row.getText().toString().equals(name)) list.getChildAt(i).performClick();
        }
        idle();
        // The cast fails with ClassCastException if the tap opened any screen other than a
        // contact's detail.
        return (ContactListFragment) current();
    }

    /**
     * The detail's adapter mixes ComplexAttribute items, read by value, with Pair items, read by
     * their first element as text. Items of any other type are skipped.
     */
    private static List<String> attributeValues(ContactListFragment detail) {
        List<String> values = new ArrayList<>();
        ListView lv = detail.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            if (item instanceof ComplexAttribute) values.add(((ComplexAttribute) item).getValue());
            else if (item instanceof androidx.core.util.Pair) values.add(((androidx.core.util.Pair<?, ?>) item).first + "");
        }
        return values;
    }

    /**
     * Returns the activity the click started, or null when it started none, for example when it
     * showed a picker. getNextStartedActivity also removes that intent, so the next read sees only
     * later starts.
     */
    private Intent clickFor(View button) {
        button.performClick();
        idle();
        return shadowOf(nav).getNextStartedActivity();
    }

    private static AlertDialog latestDialog() {
        // The most recently created dialog, whether or not it is still showing, cast to the
        // AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void detailShowsAttributesAndEachActionFiresItsIntent() throws Exception {
        ContactListFragment detail = openContact("Carter, Ben");
        View v = detail.requireView();
        assertEquals("Carter, Ben", ((TextView) v.findViewById(R.id.profile_name)).getText().toString());
        List<String> values = attributeValues(detail);
        // containsAll accepts any order and extra attributes; the list's text is the failure
        // message.
        assertTrue(values.toString(), values.containsAll(java.util.Arrays.asList("ben.carter@example.org", "+1 202 555 0102", "+1 202 555 0902")));
        // and his position, as his group shows positions
        assertTrue(values.toString(), values.contains("Head Coach"));

        // Ben is Ann's favourite with his e-mail as default: the e-mail button writes to it at once
        Intent mail = clickFor(v.findViewById(R.id.action_email));
        // With a default e-mail set, the intent starts straight away and no picker appears.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:ben.carter@example.org", mail.getDataString());

        // two phone numbers and no default: a picker, then the dialer or the SMS composer
        assertNull(clickFor(v.findViewById(R.id.action_call)));
        AlertDialog picker = latestDialog();
        // Position 1 picks the picker's second number.
        picker.getListView().performItemClick(picker.getListView().getChildAt(1), 1, 1);
        idle();
        Intent dial = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The data string is percent-encoded, so it is decoded before the spaces and "+" can be
        // compared.
        assertEquals("tel:+1 202 555 0902", android.net.Uri.decode(dial.getDataString()));

        assertNull(clickFor(v.findViewById(R.id.action_sms)));
        picker = latestDialog();
        picker.getListView().performItemClick(picker.getListView().getChildAt(0), 0, 0);
        idle();
        Intent sms = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+1 202 555 0102", android.net.Uri.decode(sms.getDataString()));

        Intent twitter = clickFor(v.findViewById(R.id.contact_twitter_btn));
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertTrue(twitter.getDataString(), twitter.getDataString().contains("twitter.com/bencarter"));
    }

    @Test
    public void starAddsAndRemovesAFavouriteOnTheServerAndInTheList() throws Exception {
        // This contact is not a favourite in the seeded data, so the star starts unchecked.
        ContactListFragment detail = openContact("Evans, David");
        android.widget.ToggleButton star = detail.requireView().findViewById(R.id.add_to_faves);
        assertFalse(star.isChecked());

        star.performClick();
        // Requires both the server to record contact 1004 and the star to be clickable before its
        // checked state is read.
        await(() -> server.favoritesOf(ANN).contains(1004L) && star.isClickable());
        assertTrue(star.isChecked());
        Fragment favourites = open(MenuEntryType.Favorites);
        RecyclerView list = favourites.requireView().findViewById(R.id.fast_scroll_rv);
        await(() -> rows(list).stream().anyMatch(r -> r.endsWith("Evans, David")));

        // The detail is reopened so the star's state comes from a new screen and not from the view
        // clicked earlier.
        detail = openContact("Evans, David");
        android.widget.ToggleButton again = detail.requireView().findViewById(R.id.add_to_faves);
        assertTrue(again.isChecked());
        again.performClick();
        await(() -> !server.favoritesOf(ANN).contains(1004L) && again.isClickable());
        // Removing the favourite deletes the local Favorite row as well as the server's entry.
        assertNull(AppDatabase.shared().favoriteDao().getFavorite(ANN, 1004L));
        favourites = open(MenuEntryType.Favorites);
        RecyclerView after = favourites.requireView().findViewById(R.id.fast_scroll_rv);
        // Two is the number of favourites in the seeded data, so the list is back to its size
        // before the add.
        await(() -> rows(after).size() == 2);
        assertFalse(rows(after).toString(), rows(after).stream().anyMatch(r -> r.endsWith("Evans, David")));
    }

    @Test
    public void aDefaultPhoneIsChosenAndKept() throws Exception {
        ContactListFragment detail = openContact("Carter, Ben");
        ListView lv = detail.getListView();
        // row stays -1 if the number is not listed; the check below also rejects position 0.
        int row = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            if (item instanceof ComplexAttribute && "+1 202 555 0902".equals(((ComplexAttribute) item).getValue())) row = i;
        }
        assertTrue(row > 0);
        // a long press on the number: call and SMS by default, saved
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, row);
        idle();
        AlertDialog choose = latestDialog();
        // Item 0 is checked in the choice dialog, and the positive button saves the choice.
        choose.getListView().performItemClick(choose.getListView().getChildAt(0), 0, 0);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> {
            Favorite f = AppDatabase.shared().favoriteDao().getFavorite(ANN, 1002L);
            // 1002 is the contact's id and 5013 the attribute id of the chosen number in the
            // server's data. The getter is null-checked first, because == against the primitive
            // 5013L unboxes it.
            return f != null && f.getDefaultPhoneAttributeId() != null && f.getDefaultPhoneAttributeId() == 5013L;
        });
        // the server keeps it: the favourites it lists carry the default
        Favorite onServer = null;
        // The favourites are read from the server, not the local database, to prove the default
        // was stored there. onServer stays null if the contact is missing, and the next line then
        // throws.
        for (Favorite f : DirectoryService.getFavorites(ANN, token).getValue()) {
            if (f.getFavoriteContactId() == 1002L) onServer = f;
        }
        assertEquals(Long.valueOf(5013), onServer.getDefaultPhoneAttributeId());
        // and the call button now dials it without asking
        detail = openContact("Carter, Ben");
        // With a default phone set, the call button starts the dialer directly, so clickFor
        // returns its intent.
        Intent dial = clickFor(detail.requireView().findViewById(R.id.action_call));
        assertEquals("tel:+1 202 555 0902", android.net.Uri.decode(dial.getDataString()));
    }

    /** Runs the drawer's slide to its end (nothing draws frames on this host). */
    private static void settle(View drawer) {
        // Fifty rounds of 20 ms of looper time, about 1 s in all. Each round calls computeScroll,
        // which moves the drawer's slide forward; without it the drawer would stop part way.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /** The group rows of a group list: name and member count. */
    private static java.util.Map<String, String> groupRows(ListView lv) {
        // LinkedHashMap keeps list order, and a repeated name overwrites the earlier entry. Rows
        // without group_name, such as headers, are skipped; the count is null when a row has no
        // member_count.
        java.util.Map<String, String> rows = new java.util.LinkedHashMap<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a new row for each position, so rows
            // off screen are read too.
            View row = lv.getAdapter().getView(i, null, lv);
            TextView name = row.findViewById(R.id.group_name);
            TextView count = row.findViewById(R.id.member_count);
            if (name != null) rows.put(name.getText().toString(), count == null ? null : count.getText().toString());
        }
        return rows;
    }

    private void tapGroup(ListView lv, String name) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            TextView row = lv.getAdapter().getView(i, null, lv).findViewById(R.id.group_name);
            if (row != null && row.getText().toString().equals(name)) {
                // Fires the item click with a null view and the adapter's id. Every row that
                // matches is clicked, not just the first.
                lv.performItemClick(null, i, lv.getAdapter().getItemId(i));
            }
        }
        idle();
    }

    /** Taps the home page's Groups tile, once the tiles are in. */
    private GroupListingFragment openGroups() throws Exception {
        // The tiles arrive only once the home page has loaded; tile returns null until then.
        await(() -> ProfileFragmentTest.tile(nav, "Groups") != null);
        ProfileFragmentTest.tile(nav, "Groups").performClick();
        idle();
        return (GroupListingFragment) current();
    }

    @Test
    public void groupsAndSubGroupsListWithCountsAndOpenTheirContacts() throws Exception {
        GroupListingFragment groups = openGroups();
        java.util.Map<String, String> rows = groupRows(groups.getListView());
        // Counts are the member_count texts of the rows.
        assertEquals("4", rows.get("Swimming"));
        assertEquals("3", rows.get("Tennis"));
        assertEquals("2", rows.get("Committee"));
        assertEquals("3", rows.get("Volunteers"));

        tapGroup(groups.getListView(), "Tennis");
        Fragment tennis = current();
        // A group that has members opens a contact list; String.valueOf names the actual screen if
        // it does not.
        assertTrue(String.valueOf(tennis), tennis instanceof BaseListFragment);
        RecyclerView list = tennis.requireView().findViewById(R.id.fast_scroll_rv);
        await(() -> rows(list).size() == 3);
        assertEquals(java.util.Arrays.asList("C:Carter, Ben", "G:Garcia, Finn", "K:King, Jack"), rows(list));
    }

    @Test
    public void aGroupWithOneContactOpensItsContacts() throws Exception {
        GroupListingFragment groups = openGroups();
        assertEquals("1", groupRows(groups.getListView()).get("Sailing"));
        tapGroup(groups.getListView(), "Sailing");
        assertTrue(String.valueOf(current()), current() instanceof BaseListFragment);
        RecyclerView list = current().requireView().findViewById(R.id.fast_scroll_rv);
        await(() -> rows(list).size() == 1);
        assertEquals("J:Jones, Isla", rows(list).get(0));
    }

    @Test
    public void aGroupWithNoContactsShowsItsEmptyText() throws Exception {
        GroupListingFragment groups = openGroups();
        assertEquals("0", groupRows(groups.getListView()).get("Chess"));
        tapGroup(groups.getListView(), "Chess");
        // A group with no members keeps the listing on screen and shows a toast in place of a
        // list.
        assertTrue(current() instanceof GroupListingFragment);
        assertEquals(nav.getString(R.string.no_contacts_on_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filterNarrowsTheListByGroup() throws Exception {
        Fragment contacts = open(MenuEntryType.Contacts);
        RecyclerView list = contacts.requireView().findViewById(R.id.fast_scroll_rv);
        await(() -> list.getChildCount() > 0);
        // the list puts its filter menu in the right drawer; the filter button opens it
        androidx.drawerlayout.widget.DrawerLayout drawer = nav.findViewById(R.id.drawer_layout);
        // The filter button is an item of the activity's options menu.
        shadowOf(nav).clickMenuItem(R.id.filter_btn);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.RIGHT));
        Fragment filter = nav.getSupportFragmentManager().findFragmentById(R.id.drawer);
        assertTrue(String.valueOf(filter), filter instanceof ContactsFilterFragment);
        TextView byGroup = filter.requireView().findViewById(R.id.filter_1);
        // The by-group label fills in asynchronously, so the wait is for it to have text.
        await(() -> byGroup.getText().length() > 0);

        // the group picker: a wheel in the bottom box
        byGroup.performClick();
        idle();
        Fragment bottom = nav.getSupportFragmentManager().findFragmentByTag("bottom");
        antistatic.spinnerwheel.WheelVerticalView wheel = bottom.requireView().findViewById(R.id.barrel);
        // turned until Tennis is in the middle of its five rows
        for (int i = 1; i < 30 && !((TextView) wheel.getChildAt(2).findViewById(R.id.name)).getText().toString().contains("Tennis"); i++) {
            wheel.setCurrentItem(i);
        }
        assertTrue(((TextView) wheel.getChildAt(2).findViewById(R.id.name)).getText().toString().contains("Tennis"));
        bottom.requireView().findViewById(R.id.done).performClick();
        idle();
        assertTrue(byGroup.getText().toString().contains("Tennis"));
        filter.requireView().findViewById(R.id.applyBtn).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(android.view.Gravity.RIGHT));
        // The filter is applied to the same list instance rather than opening a new screen.
        assertTrue(current() == contacts);

        // These are the same three members the Tennis group lists in the group test.
        await(() -> rows(list).size() == 3);
        assertEquals(java.util.Arrays.asList("C:Carter, Ben", "G:Garcia, Finn", "K:King, Jack"), rows(list));
    }
}
