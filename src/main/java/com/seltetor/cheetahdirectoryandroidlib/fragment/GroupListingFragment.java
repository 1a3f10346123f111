/*
 * Narrows GroupHomeFragment to the top-level listing. newInstance stores no "groupId", so
 * readArguments leaves groupId null, loadData lists top-level groups, and loadGroup always
 * succeeds. On resume the parent first reloads the list. Then, if sync stats show synchronization
 * is no longer incomplete, loadData is posted to the UI thread once more; while sync is still
 * incomplete, the list stays as the parent's reload built it.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltetor.cheetahdirectoryandroidlib.directory.DCDirectoryException;

import app.fragment.BaseFragment2;
import state.FragmentType;
import app.helpers.SyncStatsHelper;

/**
 * GroupListingFragment
 * <p>
 * Lists the top-level groups; it is opened without a group id.
 */
public class GroupListingFragment extends GroupHomeFragment {

    /**
     * Only the search string goes into the arguments, which keeps this fragment in top-level mode.
     */
    public static GroupListingFragment newInstance(String searchString) {
        GroupListingFragment fragment = new GroupListingFragment();
        Bundle args = BaseFragment2.createArgs(searchString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.GroupListing;
    }

    /**
     * Always true, so loadData never stops at the group step; group is never loaded here, which
     * also skips the missing-group branch.
     */
    @Override
    protected boolean loadGroup() throws DCDirectoryException {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    /**
     * Groups are loaded only once synchronization is no longer in progress.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // An incomplete sync returns early. A DCDirectoryException thrown by this check ends
            // the method silently through the empty catch.
            if (SyncStatsHelper.isSyncIncomplete()) {
                Log.d("GroupListingActivity", "Synchronization in progress, keeping progress dialog alive");
                return;
            } else {
                Log.d("GroupListingActivity", "Synchronization stats available from DB, closing progress dialog");

                // This second loadData reuses the list that the parent's reload has just fetched
                // and sets up the adapter again.
                this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadData();
                        } catch (DCDirectoryException ex) {
                            Log.e("GroupListingActivity", ex.getMessage());
                        }
                    }
                });
            }

        } catch (DCDirectoryException ex) {

        }
    }


    @Override
    protected void loadData() throws DCDirectoryException {
        super.loadData();
    }

}
