/*
 * Does the same restore-time loading as the dialog-fragment variant, built on BaseFragment2. The
 * contact id and token are taken from the controller, then loadData and fillData run, with
 * directory errors logged rather than thrown.
 */
package app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.seltetor.cheetahdirectoryandroidlib.directory.DCDirectoryException;

import app.core.AnalyticsTracker;

import state.FragmentState2;

public abstract class BaseCheetahListFragment<FT extends FragmentState2> extends BaseFragment2<FT> {

    protected String token;
    protected Long myContactId;

    @Override
    protected void restoreState(FT s) {
        super.restoreState(s);
        myContactId = controller.getMyContactId();
        token = controller.getToken();
        // Failures from loadData are only written to the log, and fillData still runs afterwards.
        try {
            loadData();
        } catch (DCDirectoryException e) {
            Log.e("BaseCheetahListFragment", "Failed to load ListFragment data", e);
        }
        loadDataSafely();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * myContactId must be non-null: putLong takes a primitive long, so unboxing a null throws
     * NullPointerException.
     */
    public Bundle createArguments() {
        Bundle args = new Bundle();
        args.putLong("myContactId", myContactId);
        args.putString("token", token);
        return args;
    }


    protected void fillData() throws DCDirectoryException {
        // do nothing by default
    }

    protected void loadDataSafely() {
        try {
            fillData();
        } catch (DCDirectoryException e) {
            String text = e.getMessage() != null ? e.getMessage() : "fill directory";
            AnalyticsTracker.logError("BaseCheetahListFragment", text, e);
            Log.e("BaseCheetahListFragment", "Failed to load ListFragment with data", e);
        }
    }



}
