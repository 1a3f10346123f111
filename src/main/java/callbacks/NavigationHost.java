package callbacks;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.task.BaseTask;

/**
 * The main screen as its menus, drawers and dialogs see it: the right-hand menu and drawer, the
 * navigation menu's readiness, logout and refresh requests, and the tasks it runs.
 */
public interface NavigationHost {
    void onNavMenuReady();

    void onDialogPositiveClick(DialogFragment fragment, boolean isOkClick);

    void onDialogDismissed(DialogFragment fragment, boolean isOkClick);

    void requestLogout();

    void requestRefresh();

    void simulateBackPress();

    void showRightMenu(Fragment fragment);

    void closeRightMenu();

    void toggleRightMenu();

    void toggleDrawer();

    void startTask(BaseTask task);

    void stopTask(BaseTask task);
}
