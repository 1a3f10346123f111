/*
 * Lists the attribute rows of one group, fetched through an AttributeQuery built from the
 * inherited contact id and token. loadData creates the query on first use and refreshes its
 * database after that. populatePrivateGroups then puts the group's rows into the list adapter. The
 * group id and name come from the arguments or the saved state. Across configuration changes the
 * query itself travels in ProfileSavedState, so it is refreshed rather than rebuilt, and any
 * successful task result redraws the list.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment;

import android.content.Intent;
import android.os.Bundle;

import app.fragment.BaseCheetahListFragment;
import app.fragment.BaseFragment2;
import app.helpers.AttributeQuery;
import app.listing.ListAdapters;
import app.request.TaskResult;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.directory.DCDirectoryException;

import java.util.List;

import state.FragmentType;
import records.AttributeRow;
import alert.ui.ContactAdapter;

public class GroupFragment extends BaseCheetahListFragment<ProfileSavedState>  {

    private Long groupId;
    private String groupName;
    private AttributeQuery attributeQuery;

    public static GroupFragment newInstance(Long parentId, String friendlyName) {
        final GroupFragment fragment = new GroupFragment();
        final Bundle args = BaseFragment2.createArgs(friendlyName);
        args.putLong("groupId", parentId);
        args.putString("group_name", friendlyName);
        fragment.setArguments(args);
        return fragment;
    }

    public void refresh() {
        populatePrivateGroups();
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.ProfilePrivate;
    }

    @Override
    public String getName() {
        // Adds the group id and name to the name, so each group's fragment has its own name: id 7
        // and name Staff give ProfilePrivateFragment7Staff.
        return "ProfilePrivateFragment" + groupId + groupName;
    }

    @Override
    public String getSubtitle() {
        return getResources().getString(R.string.contact_attrs_privacy_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_private_layout;
    }

    @Override
    public void onSyncCompletedUIThread(Intent intent) {
        super.onSyncCompletedUIThread(intent);
    }

    @Override
    public void onTaskCompleted(TaskResult task) {
        if (task.isSuccess()){
            refresh();
        }
    }

    @Override
    protected void readArguments(Bundle args) {
        super.readArguments(args);
        // newInstance hands the group over in the arguments; a saved state may replace it.
        if (args != null) {
            groupId = args.getLong("groupId");
            groupName = args.getString("group_name");
        }
    }

    /**
     * Expects a non-null bundle holding the same keys that newInstance writes.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        groupId = savedInstanceState.getLong("groupId");
        groupName = savedInstanceState.getString("group_name");
    }

    /**
     * The first call builds the query; later calls refresh its database in place.
     */
    @Override
    protected void loadData() throws DCDirectoryException {
        if(attributeQuery == null) attributeQuery = new AttributeQuery(myContactId, token);
        else attributeQuery.refreshDatabase();
        populatePrivateGroups();
    }

    /**
     * Needs attributeQuery, which loadData or loadNonConfigurationData sets. The adapter is
     * notified only when at least one row came back.
     */
    protected void populatePrivateGroups() {
        final List<AttributeRow> list = attributeQuery.getAttributes(groupId);
        ListAdapters.setupPrivateGroups(this, list, getResources(), attributeQuery);
        if(list.size() != 0) ((ContactAdapter)getListAdapter()).notifyDataSetChanged();
    }

    @Override
    protected ProfileSavedState createStateWrapper() {
        return new ProfileSavedState();
    }

    /**
     * Mirrors packNonConfigurationData: the group name is kept in hash, the token in name and the
     * query in contactStore, so the two methods must change together.
     */
    @Override
    protected void loadNonConfigurationData(ProfileSavedState state) {
        groupId = state.groupId;
        groupName = state.hash;
        token = state.name;
        attributeQuery = state.contactStore;
    }

    @Override
    protected ProfileSavedState packNonConfigurationData() {
        final ProfileSavedState state = new ProfileSavedState();
        state.groupId = groupId;
        state.hash = groupName;
        state.name = token;
        state.contactStore = attributeQuery;
        return state;
    }
}
