/*
 * A contract of declarations only, with no shared state. The host reaches the fragment through
 * getSelfFragment, reads and replaces its arguments through getFragmentArgs and setArgs, and takes
 * its state as a FragmentState2 from packState. The other calls pass on events the host receives,
 * such as task results, key presses, menu choices, permission and picker results, sync ends and
 * dialog button clicks.
 */
package interfaces;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.filestack.android.Selection;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;

import java.util.List;

import app.model.ItemType2;
import app.request.TaskResult;
import app.ui.DialogType;
import dialog.TermsDialog;
import state.FragmentState2;

/**
 * What a host activity calls on the screen fragment it shows (the active screen, the bottom box):
 * its arguments and saved state, task results, keys, menus and dialog buttons.
 */
public interface ActivityCallbacks {
    Bundle getFragmentArgs();

    Fragment getSelfFragment();

    void setArgs(Bundle args);

    String getName();

    FragmentState2 packState();

    void onTaskCompleted(TaskResult result);

    /**
     * Has the same shape as the activity's own onKeyDown, so the host can pass its key events
     * straight through.
     */
    boolean onKeyDown(int keyCode, KeyEvent event);

    void onReplace();

    boolean usesRightMenu();

    boolean onMenuItemSelected(MenuItem item);

    void onRightMenuResult(int position, @Nullable List<String> data);

    void onPermissionResult(String permission, boolean granted);

    void onPanelOpened();

    void onPanelClosed();

    void onActivityResumed();

    void onApplicationSelected(RApplication application);

    void onBluetoothStateChanged(Intent intent);

    boolean onDialogOkClick(DialogFragment dialog, String text);

    void onFilePickerResult(Selection selection);

    void onGroupsSyncCompletedUIThread();

    void onSyncCompletedUIThread(@Nullable Intent data);

    void onLastComment(int id, String firstName, String lastName, String comment);

    void onRefreshFeed(@Nullable String feedCategory);

    /**
     * These three have the same signatures as SimpleDialog.DialogListener, though this interface
     * does not extend it, so a host can forward those clicks here unchanged.
     */
    void onPositiveButtonClicked(DialogInterface dialog, DialogType dialogType);

    void onNegativeButtonClicked(DialogInterface dialog, DialogType dialogType);

    void onNeutralButtonClicked(DialogInterface dialog, DialogType dialogType);

    void onTermsButtonClicked(TermsDialog.Button which, ItemType2 type);

    void rebuildSelf();
}
