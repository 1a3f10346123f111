/*
 * Adds a directory data load during state restore to the dialog-fragment base. After the base
 * restore it copies the user's contact id and token from the controller, then calls loadData and
 * fillData.
 */
package app.fragment;

import android.util.Log;
import android.view.KeyEvent;

import com.seltetor.cheetahdirectoryandroidlib.directory.DCDirectoryException;

import app.core.AnalyticsTracker;

import state.FragmentState2;

public abstract class BaseCheetahFragment<FT extends FragmentState2> extends BaseCheetahDialogFragment<FT> {


    protected String token;
    protected Long myContactId;

    @Override
    protected void restoreState(FT s) {
        super.restoreState(s);
        myContactId = controller.getMyContactId();
        token = controller.getToken();
        loadData();
        loadDataSafely();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected void fillData() throws DCDirectoryException {
        // do nothing by default
    }


    /**
     * Errors from fillData are logged to analytics and to the log rather than rethrown, so the
     * restore carries on; a missing message is logged as fill directory.
     */
    protected void loadDataSafely() {
        try {
            fillData();
        } catch (DCDirectoryException e) {
            String text = e.getMessage() != null ? e.getMessage() : "fill directory";
            AnalyticsTracker.logError("BaseCheetahFragment", text, e);
            Log.e("BaseCheetahFragment", "Failed to load ListFragment with data", e);
        }
    }


}
