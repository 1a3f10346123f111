/*
 * Lists groups, either the top-level groups when no group id was passed or the subgroups of the
 * given group. readArguments fills groupId and groupName, and loadData turns them into the cached
 * group and list and hands both to ListAdapters. Tapping a group row checks that it exists, then
 * opens a BaseListFragment of its contacts, or pushes another GroupHomeFragment for it when the
 * group itself cannot be loaded. The cached group and list are packed into SelectedGroupState and
 * restored from it. reloadData clears them, so that each resume and each finished sync queries the
 * database again.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment;

import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.seltetor.cheetahdirectoryandroidlib.BaseCheetahHostActivity;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Group;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.directory.DCDirectoryException;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;

import app.fragment.BaseCheetahDialogFragment;
import app.fragment.BaseCheetahListFragment;
import app.fragment.BaseFragment2;
import app.core.AnalyticsTracker;
import app.items.ContactDao;
import state.FragmentType;
import app.helpers.GroupQueries;
import app.listing.ListAdapters;
import app.request.TaskResult;
import app.directory.SyncFlags;

import java.util.List;

/**
 * SelectedGroupState is the state type that packNonConfigurationData fills with group and groups
 * and that loadNonConfigurationData reads back.
 */
public class GroupHomeFragment extends BaseCheetahListFragment<SelectedGroupState> {

    /* Constants */
    protected static final int GROUP_VIEW_OFFSET = -55;

    /**
     * Null means top-level mode: readArguments maps an absent or negative stored id to null, and
     * loadData then queries top-level groups instead of subgroups.
     */
    protected Long groupId;
    protected String groupName;

    /* Data */
    protected Group group;
    /**
     * Cached list behind the adapter; loadData queries only while it is null, so reloadData nulls
     * it to force a fresh query.
     */
    protected List<Group> groups;

    /* Private */
    private ContactDao groupChecker = null;
    private boolean pendingSync = false;
    private boolean pendingReload = false;

    /**
     * Writes the id under "groupId" and the name under "group_name", the exact keys readArguments
     * reads back; the name also goes to BaseFragment2.createArgs.
     */
    public static GroupHomeFragment newInstance(Long groupId, String groupName) {
        GroupHomeFragment fragment = new GroupHomeFragment();
        Bundle args = BaseFragment2.createArgs(groupName);
        args.putLong("groupId", groupId);
        args.putString("group_name", groupName);
        fragment.setArguments(args);
        return fragment;
    }


    public void onApplicationSelected(RApplication selectedApplication) {
        //nothing to open
    }

    /**
     * The ContactDao is created on first use and kept in groupChecker. A missing group gives the
     * not-exist toast. Otherwise loadAndOpenGroup returns false only when the group cannot be
     * loaded, and only then is a new GroupHomeFragment pushed for it.
     */
    private void onGroupSelected(Group selectedGroup) {
        if (groupChecker == null) {
            groupChecker = new ContactDao();
        }
        if (groupChecker.groupExists(selectedGroup.getGroupId())) {

            boolean openedFromCache = loadAndOpenGroup(selectedGroup.getGroupId());

            if (!openedFromCache) {
                BaseCheetahHostActivity activity = (BaseCheetahHostActivity) getActivity();
                Bundle args = activity.createBundle();
                args.putLong("groupId", selectedGroup.getGroupId());
                args.putString("group_name", selectedGroup.getName());
                BaseFragment2 newFragment = GroupHomeFragment.newInstance(selectedGroup.getGroupId(), selectedGroup.getName());
                controller.replaceFragment(newFragment, newFragment.getSubtitle());
            }

        } else {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.sync_err_group_not_exist), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both cached fields are nulled so that loadData refetches the group and its list; a
     * DCDirectoryException is printed and goes no further.
     */
    private void reloadData() {
        group = null;
        groups = null;
        try {
            this.loadData();
        } catch (DCDirectoryException ex) {
            ex.printStackTrace();
        }
    }

    /* Implementation */

    protected boolean loadGroup() throws DCDirectoryException {
        // A cached group whose id matches groupId is reused, so repeated loads for the same group
        // run no query.
        if (group != null && group.getGroupId() != null && group.getGroupId().equals(groupId)) {
            return true;
        } else {
            // Failures are logged to analytics and logcat and then swallowed; after reloadData the
            // group is null, so a failed query makes this return false.
            try {
                group = GroupQueries.getGroup2(groupId);
            } catch (Exception e) {
                // The exception message can be null, so a fixed label is used in that case.
                String errorMsg = (e.getMessage() != null) ? e.getMessage() : "load group";
                AnalyticsTracker.logError("GroupHomeFragment", errorMsg, e);
                Log.e("GroupHomeFragment", "Failed to load group data", e);
            }
            return (group == null) ? false : true;
        }
    }

    /**
     * Takes back the group and list that packNonConfigurationData stored, so loadData can skip its
     * queries while they are non-null.
     */
    @Override
    protected void loadNonConfigurationData(SelectedGroupState state) {
        super.loadNonConfigurationData(state);
        groups = state.groups;
        group = state.group;
    }

    @Override
    protected SelectedGroupState packNonConfigurationData() {
        // Adds this fragment's cached group and list to the state object built by the parent
        // class.
        SelectedGroupState state = super.packNonConfigurationData();
        state.groups = this.groups;
        state.group = this.group;
        return state;
    }

    @Override
    protected int getTopOffset() {
        // Moves the parent's top offset up by 55; for example, a parent value of 100 gives 45.
        return super.getTopOffset() + GROUP_VIEW_OFFSET;
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.GroupHome;
    }

    @Override
    public String getName() {
        return "GroupHomeFragment";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_home;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Does nothing without a controller. Any row that is not an RApplication is treated as a Group
     * and goes to onGroupSelected.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (this.controller == null) {
            return;
        }

        Object listItem = l.getAdapter().getItem(position);

        if (!(listItem instanceof RApplication)) {
            onGroupSelected((Group) listItem);
        } else {
            onApplicationSelected((RApplication) listItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pendingReload = false;
    }

    /**
     * pendingReload is set only to false in this class, and onPause clears it, so each resume
     * throws away the cache and reloads.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!pendingReload) {
            this.reloadData();
        }
    }

    /* Life cycle */

    @Override
    public void onStart() {
        super.onStart();
        // Runs under SyncFlags.LOCK. When the host extras carry "sync-reload" as true, the loading
        // bar replaces the empty-info view; onSyncCompletedUIThread later swaps them back.
        synchronized (SyncFlags.LOCK) {
            BaseBundle extras = controller.getExtras();
            if (extras != null && extras.getBoolean("sync-reload")) {
                getView().findViewById(R.id.empty_info).setVisibility(View.GONE);
                getView().findViewById(R.id.loading_pbar).setVisibility(View.VISIBLE);
            } else {

                getView().findViewById(R.id.empty_info).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.loading_pbar).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSyncCompletedUIThread(Intent intent) {
        super.onSyncCompletedUIThread(intent);

        // Once a sync ends, the cached group and list may no longer match the database, so both
        // are refetched before the empty-info view comes back and the progress bar is hidden.
        this.reloadData();
        getView().findViewById(R.id.empty_info).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.loading_pbar).setVisibility(View.GONE);
    }

    @Override
    public void onTaskCompleted(TaskResult result) {
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        super.readArguments(savedInstanceState);
        // A missing id reads as -1. Values below 0 become null (top-level mode), while 0 and above
        // are kept; for example, 12 gives groupId 12 and an absent key gives null.
        long gId = getArguments().getLong("groupId", -1);
        groupId = gId > -1 ? gId : null;
        groupName = getArguments().getString("group_name");
    }

    @Override
    protected void loadData() throws DCDirectoryException {
        // If a given group cannot be loaded, no list adapter is set up.
        if (groupId != null && !loadGroup()) {
            return;
        }

        // Queries only when nothing is cached: the top-level groups when there is no id, otherwise
        // the subgroups of groupId.
        if (groups == null) {
            if (groupId == null) {
                groups = AppDatabase.shared().groupModel().getTopLevelGroups();
            } else {
                groups = AppDatabase.shared().groupModel().getSubGroups(groupId);
            }
        }

        // When a group loaded but has no subgroups, the missing-group check runs and no adapter is
        // set up. Top-level mode, where group is null, goes on even with an empty list.
        if (group != null && (groups == null || groups.size() == 0)) {
            showGroupMissingMessage(getListView());
            return;
        }

        // An explicit group name becomes the search text. Otherwise defaultSearch is applied only
        // while the controller has no active search, which leaves a running search in place.
        if (groupName != null) {
            applySearch(groupName);
        } else if (!controller.isSearchActive()) {
            applySearch(defaultSearch);
        }

        // Passes the group (null in top-level mode) and the list to the shared adapter setup, with
        // group_item as the row layout.
        ListAdapters.setupGroupList(this, R.layout.group_item, group, groups);

    }

    @Override
    protected void loadDataSafely() {

    }

    @Override
    protected SelectedGroupState createStateWrapper() {
        return new SelectedGroupState();
    }

    public Group getGroup() {
        return this.group;
    }

    /**
     * Group existence is checked against ContactDao only while a sync is running; at any other
     * time the group is taken to exist and no toast appears.
     */
    public void showGroupMissingMessage(View v) {
        if (groupId != null) {
            boolean groupExists = true;
            if (SyncHelper.isSyncRunning(getActivity())) {
                if (groupChecker == null) {
                    groupChecker = new ContactDao();
                }
                groupExists = groupChecker.groupExists(groupId);
            }

            if (!groupExists) {
                Toast.makeText(getActivity(), getResources().getString(R.string.sync_err_group_not_exist), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Does nothing for a null id. Existence is checked only while a sync runs, but the contact
     * count is always queried. When both checks pass, it opens BaseListFragment with title, id,
     * name and show_groups=true. Otherwise the not-exist toast comes before the no-contacts toast;
     * for example, with no sync running and 0 contacts, the no-contacts toast is shown.
     */
    public void openGroupContacts(Group group, Long groupId) {
        if (groupId != null) {
            boolean groupExists = true;
            if (SyncHelper.isSyncRunning(getActivity())) {
                if (groupChecker == null) {
                    groupChecker = new ContactDao();
                }
                groupExists = groupChecker.groupExists(groupId);
            }

            int contactsCount = AppDatabase.shared().contactModel().countContactsInGroup(groupId);
            // At least one contact is needed: a count of 0 gives the no-contacts toast.
            boolean hasData = contactsCount > 0;

            if (groupExists && hasData) {
                BaseCheetahHostActivity activity = (BaseCheetahHostActivity) getActivity();
                Bundle args = activity.createBundle();
                args.putString("title", group.getName());
                args.putLong("groupId", groupId);
                args.putString("group_name", group.getName());
                args.putBoolean("show_groups", true);

                BaseCheetahDialogFragment fragment = BaseListFragment.newInstance(args);
                controller.replaceFragment(fragment, fragment.getSubtitle());
            } else if (!groupExists) {
                Toast.makeText(getActivity(), getResources().getString(R.string.sync_err_group_not_exist), Toast.LENGTH_LONG).show();
            } else if (!hasData) {
                Toast.makeText(getActivity(), getResources().getString(R.string.no_contacts_on_device), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true whenever the group loads, even when openGroupContacts then only shows a toast.
     * False means a null id or a failed or empty query, and onGroupSelected treats that as its cue
     * to push a new GroupHomeFragment.
     */
    protected boolean loadAndOpenGroup(Long groupId) {
        if (groupId == null) {
            return false;
        }
        Group group = null;
        try {
            group = GroupQueries.getGroup2(groupId);
        } catch (Exception e) {
            String errorMsg = (e.getMessage() != null) ? e.getMessage() : "load group";
            AnalyticsTracker.logError("GroupHomeFragment", errorMsg, e);
            Log.e("GroupHomeFragment", "Failed to load group data", e);
        }

        if (group == null) {
            return false;
        }
        openGroupContacts(group, groupId);
        return true;
    }

}
