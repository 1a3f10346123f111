/*
 * Shows three kinds of single-button alert dialogs that can't be cancelled. One runs a caller's
 * task on Ok, one finishes the hosting activity on Ok, and one has a retry button that only
 * dismisses it. Each catches exceptions from its button action and logs them under the caller's
 * tag rather than letting them escape. The finish and retry variants also catch failures while
 * showing the dialog. Callers get no result back, so any follow-up work has to go through the
 * runnable.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.seltetor.cheetahdirectoryandroidlib.R;

public class AlertDialogs {
    /**
     * Exceptions from the runnable are logged as "Error while running task [message]", with "null"
     * in the brackets when the exception carries no message. Unlike the other two methods, the
     * show call here is not wrapped, so a failure to show reaches the caller.
     */
    public static void showRunnableDialog(final Activity activity, String message, final Runnable runnable, final String tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // With cancelling off, the back key and outside taps do nothing, so Ok is the only way to
        // close the dialog.
        builder.setMessage(message).
                setCancelable(false).
                setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    runnable.run();
                                } catch (Exception e) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("Error while running task [");
                                    sb.append(e.getMessage() != null ? e.getMessage() : "null");
                                    sb.append("]");
                                    Log.e(tag, sb.toString());
                                }
                            }
                        });
        builder.create().show();
    }

    public static void showFinishDialog(final Activity activity, CharSequence charSequence, final String tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(charSequence).
                setCancelable(false).
                setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            activity.finish();
                        } catch (Exception e) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Error while finishing the activity [");
                            sb.append(e.getMessage() != null ? e.getMessage() : "null");
                            sb.append("]");
                            Log.e(tag, sb.toString());
                        }
                    }
                });
        try {
            builder.create().show();
        } catch (Exception e) {
            // An exception without a message is dropped without any log line.
            if (e.getMessage() != null) {
                Log.e(tag, e.getMessage());
            }
        }
    }

    /**
     * Takes any Context rather than an Activity. The retry label comes from resources, and
     * pressing it only dismisses the dialog; no retry work runs here.
     */
    public static void showRetryDialog(Context context, CharSequence charSequence, final String tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(charSequence).
                setCancelable(false).
                setPositiveButton(R.string.dialog_retry_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            dialogInterface.dismiss();
                        } catch (Exception e) {
                            Log.e(tag, e.getMessage());
                        }
                    }
                });
        try {
            builder.create().show();
        } catch (Exception e) {
            Log.e(tag, e.getMessage());
        }
    }
}
