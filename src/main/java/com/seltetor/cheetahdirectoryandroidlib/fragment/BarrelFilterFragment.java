/*
 * Shows a bottom-box wheel picker over a list of strings and reports the chosen row index, with a
 * filter type, to the controller. newInstance stores the items, filter type and starting row in
 * the arguments, and restoreFragment reads them back to build the wheel and wire its listeners.
 * selectedIndex is shared state: restoration, wheel scrolls and item taps write it,
 * confirmSelection reads it, and packNonConfigurationData saves it. The Done button and item taps
 * call applyOptions on the controller, while Cancel and the Back key close the box without
 * applying anything.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelClickedListener;
import antistatic.spinnerwheel.WheelVerticalView;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;
import app.fragment.BaseFragment;
import app.request.TaskResult;

import java.util.ArrayList;
import java.util.List;

import screen.BarrelFilterState;
import model.FilterType;
import state.FragmentType;

public class BarrelFilterFragment extends BaseFragment<BarrelFilterState> implements View.OnClickListener {
    /**
     * Read from the "type" argument in restoreFragment and sent back unchanged with the index, so
     * the controller can tell which filter the index belongs to.
     */
    FilterType filterType;
    /**
     * Index into the items list. It stays 0 until restoreFragment sets it from the wheel's current
     * row.
     */
    protected int selectedIndex = 0;
    private Button cancelButton;
    private Button doneButton;
    private boolean loaded = false;

    /**
     * The bundle keys "items", "type" and "currItem" must match the keys restoreFragment reads.
     * currItem is the starting row, so passing 2 opens the wheel on the third string.
     */
    public static BarrelFilterFragment newInstance(ArrayList<String> items, FilterType filterType, int currItem) {
        Bundle args = new Bundle();
        args.putStringArrayList("items", items);
        args.putSerializable("type", filterType);
        args.putInt("currItem", currItem);
        BarrelFilterFragment fragment = new BarrelFilterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResumed() {

    }

    @Override
    public void onApplicationSelected(RApplication application) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_barrel_filter_bottom_box;
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.BottomBox;
    }

    @Override
    public String getName() {
        return "FilterByDateFragment";
    }

    @Override
    protected BarrelFilterState createStateWrapper() {
        return new BarrelFilterState();
    }

    @Override
    public void onLastComment(int itemId, String resource, String description, String global_id) {

    }

    @Override
    protected void restoreFragment(BarrelFilterState savedInstanceState) {
        super.restoreFragment(savedInstanceState);

        // Restores the last index seen before recreation. The state is kept under one name for
        // every wheel list and can be stale, so the index is reset below to the row the wheel
        // shows, which comes from the currItem argument.
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.selectedIndex;
        }

        // getView() is dereferenced directly, so this method needs the fragment's view to exist
        // already.
        cancelButton = (Button) getView().findViewById(R.id.cancel);
        doneButton = (Button) getView().findViewById(R.id.done);

        cancelButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        WheelVerticalView barrel = (WheelVerticalView) getView().findViewById(R.id.barrel);
        barrel.setVisibleItems(5); // Number of visible items
        ArrayList<String> items = getArguments().getStringArrayList("items");
        filterType = (FilterType) getArguments().getSerializable("type");
        // The adapter reads the argument list directly, so a missing "items" list would fail once
        // the wheel asks for its item count.
        barrel.setViewAdapter(new ListWheelAdapter(getActivity(), items));
        // Keeps selectedIndex in step with every scroll, so Done sends whichever row is centred at
        // the moment of the press.
        barrel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                selectedIndex = newValue;
            }
        });
        // Tapping an item confirms it at once, just as the Done button does for the centred row.
        barrel.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(AbstractWheel wheel, int newValue) {
                selectedIndex = newValue;
                confirmSelection();
            }
        });
        barrel.setCurrentItem(getArguments().getInt("currItem"));
        // Done and a tap apply the row the user sees.
        selectedIndex = barrel.getCurrentItem();
    }


    /**
     * Closes the box without telling the controller about any row.
     */
    protected void cancelSelection() {
        controller.closeBottomBox();
    }

    /**
     * Sends the current index and filter type. This method does not close the box; what happens
     * next is up to the controller.
     */
    protected void confirmSelection() {
        controller.applyOptions(selectedIndex, filterType);
    }

    @Override
    protected BarrelFilterState packNonConfigurationData() {
        // Adds the index to the base wrapper so that restoreFragment can read it back after
        // recreation.
        BarrelFilterState wrapper = super.packNonConfigurationData();
        wrapper.selectedIndex = selectedIndex;
        return wrapper;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onClick(View v) {
        // A click is ignored when there is no view, no controller, or the controller is not
        // resumed. Otherwise the id is matched against the two buttons wired in restoreFragment.
        if (v == null) {
            return;
        }
        if (controller == null) {
            return;
        }
        if (!controller.isResumed()) {
            return;
        }

        if (v.getId() == cancelButton.getId()) {
            cancelSelection();
        } else if (v.getId() == doneButton.getId()) {
            confirmSelection();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the box and returns true to consume the event. Every other key returns false
        // so that other handlers can process it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            controller.closeBottomBox();
            return true;
        } else
            return false;
    }

    @Override
    public void onPermissionResult(String permission, boolean result) {

    }

    @Override
    public void onRefreshFeed(@Nullable String resource) {

    }

    @Override
    public void onTaskCompleted(TaskResult result) {

    }

    @Override
    public boolean usesRightMenu() {
        return false;
    }

    @Override
    public void onRightMenuResult(int index, List<String> values) {

    }

    /**
     * Supplies row text to the wheel by index from the given list, inflating barrel_item and
     * filling its R.id.name view.
     */
    private class ListWheelAdapter extends AbstractWheelTextAdapter {
        private List<String> items;

        protected ListWheelAdapter(Context context, List<String> items) {
            super(context, R.layout.barrel_item, R.id.name);
            this.items = items;
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Index must be in 0..size-1; the wheel asks only for rows below getItemCount.
            return items.get(index);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
