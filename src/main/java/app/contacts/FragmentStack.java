/*
 * Keeps a bounded back stack of screens as argument bundles rather than live fragments. push
 * records the bundle from getFragmentArgs. pop removes the newest bundle, picks a fragment class
 * from its fragment_type entry and returns a fresh instance carrying those arguments.
 * Last-in-first-out order comes from adding and removing at the tail of the deque.
 */
package app.contacts;

import com.seltetor.cheetahdirectoryandroidlib.fragment.BaseListFragment;
import com.seltetor.cheetahdirectoryandroidlib.fragment.ContactListFragment;
import com.seltetor.cheetahdirectoryandroidlib.fragment.FavoritesFragment;
import com.seltetor.cheetahdirectoryandroidlib.fragment.GroupFragment;
import com.seltetor.cheetahdirectoryandroidlib.fragment.GroupHomeFragment;
import com.seltetor.cheetahdirectoryandroidlib.fragment.GroupListingFragment;
import com.seltetor.cheetahdirectoryandroidlib.fragment.ProfileFragment;
import com.seltetor.cheetahdirectoryandroidlib.fragment.WebFragment;

import java.util.Deque;
import java.util.LinkedList;

import app.alerts.HomePageFragment;
import app.checkin.ActivityFeedFragment;
import app.checkin.CalendarListingFragment;
import app.checkin.CheckInMapFragment;
import app.checkin.CheckInMaplessFragment;
import app.checkin.QrCodeMembershipFragment;
import app.checkin.SelfCheckInAdminFragment;
import app.checkin.SelfCheckinListFragment;
import app.checkin.SelfCheckinScanFragment;
import interfaces.ActivityCallbacks;
import state.FragmentType;

public class FragmentStack {

    /**
     * Oldest entry at the head, newest at the tail.
     */
    Deque<FragmentEntry> fragments = new LinkedList();
    /**
     * Upper bound on stored entries; push trims back to it after each add.
     */
    private int maxSize = 40;

    public void push(ActivityCallbacks fragment) {
        FragmentEntry newEntry = new FragmentEntry(fragment.getFragmentArgs());
        fragments.addLast(newEntry);
        // Over the limit: keep the first entry and drop the one after it
        if (fragments.size() > maxSize) {
            // Worked case: with 40 entries a push makes 41, the head is lifted off, the second
            // entry is discarded and the head is put back, leaving 40 with the root screen kept.
            FragmentEntry firstEntry = fragments.removeFirst();
            fragments.removeFirst();
            fragments.addFirst(firstEntry);
        }
    }

    public int size() {
        return fragments.size();
    }

    /**
     * Returns null when the stack is empty or the stored type has no case below; in the second
     * case the entry has already been removed.
     */
    public ActivityCallbacks pop() {
        if (fragments.isEmpty())
            return null;

        FragmentEntry fe = fragments.removeLast();

        // The bundle must hold a FragmentType under fragment_type for the switch to pick a class.
        FragmentType type = (FragmentType) fe.arguments.getSerializable("fragment_type");
        ActivityCallbacks fragment = null;

        // Each FragmentType maps to one fragment class whose name does not always match, for
        // example ProfilePrivate becomes GroupFragment and ContactListing becomes
        // BaseListFragment.
        switch (type) {
            case Calendar:
                fragment = new CalendarListingFragment();
                break;
            case Contact:
                fragment = new ContactListFragment();
                break;
            case ContactListing:
                fragment = new BaseListFragment();
                break;
            case Favorites:
                fragment = new FavoritesFragment();
                break;
            case Feed:
                fragment = new ActivityFeedFragment();
                break;
            case GroupHome:
                fragment = new GroupHomeFragment();
                break;
            case GroupListing:
                fragment = new GroupListingFragment();
                break;
            case Profile:
                fragment = new ProfileFragment();
                break;
            case ProfilePrivate:
                fragment = new GroupFragment();
                break;
            case WebFragment:
                fragment = new WebFragment();
                break;
            case SelfCheckin:
                fragment = new SelfCheckinListFragment();
                break;
            case SelfAdminCheckin:
                fragment = new SelfCheckInAdminFragment();
                break;
            case SelfAdminScan:
                fragment = new SelfCheckinScanFragment();
                break;
            case QRCodeMembershipCard:
                fragment = new QrCodeMembershipFragment();
                break;
            case CheckInMap:
                fragment = new CheckInMapFragment();
                break;
            case CheckInMapless:
                fragment = new CheckInMaplessFragment();
                break;
            case HomePage:
                fragment = new HomePageFragment();
                break;
            default:
                return null;
        }

        // The new instance gets the same bundle object that was pushed, so it is rebuilt from the
        // saved arguments.
        fragment.setArgs(fe.arguments);

        return fragment;
    }
}
