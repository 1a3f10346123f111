package app.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.callbacks.DialogProvider;
import com.seltetor.cheetahdirectoryandroidlib.R;

/**
 * Keeps one dialog across hide and restore so it can be shown again after its host is rebuilt. The
 * tag decides whether restore reuses the built dialog or builds a new one from a provider.
 */
public class DialogController {

	/**
	 * Used to know whether we hid or cancelled the dialog to avoid marking
	 * 'dialog open' flag accordingly.
	 */
	private boolean dismissing = false;

	/** Reference to the currently attached Dialog. */
	private Dialog dialog;

	/** Used to know the type of Dialog when performing restore actions. */
	private String dialogTag;

	/**
	 * True while the dialog should be on screen. hide() leaves it true for a dialog it dismissed
	 * itself, so restore() can show that dialog again.
	 */
	private boolean wasShowing = false;

	/** Message of the last createMessageDialog, so that dialog can be rebuilt for a new host. */
	private int messageId;

	public String getDialogTag() {
		return dialogTag;
	}

	/**
	 * Restores the Dialog state for activity and fragment. A dialog that was
	 * showing before it was hidden is shown again; the 'dismissing' flag is
	 * reset afterwards.
	 * 
	 */
	public void restore(DialogProvider provider) {
		// dialogTag must already be set by attach(), or this call throws NullPointerException. A
		// "CustomDialog" is shown again as it was built, and the provider is ignored.
		if (dialogTag.equals("CustomDialog")) {
			if (wasShowing)
				show();
		} else {
			if (wasShowing && provider != null) {
				attach(provider, dialogTag);
				show();
			}
		}
		// Cleared only after the dialog is shown again, so dismiss callbacks caused by hide() do
		// not clear wasShowing.
		dismissing = false;

	}

	/**
	 * Dismisses the currently opened Dialog. Sets the 'dismissing' flag to
	 * true.
	 * 
	 */
	public void hide() {
		dismissing = true;
		if (dialog != null) {
			// Reset first, so a dialog that was not visible when hidden is not brought back by
			// restore().
			wasShowing = false;
			if (dialog.isShowing()) {
				wasShowing = true;
				dialog.dismiss();
			}
		}
	}

	/**
	 * Creates a new message dialog with just a custom message and a button to
	 * dismiss the dialog. The provider is attached as a custom message dialog
	 * (type "CustomDialog").
	 */
	public DialogProvider createMessageDialog(final Context context,
			final int messageId) {
		this.messageId = messageId;
		DialogProvider provider = new DialogProvider() {
			@Override
			public Dialog createDialog() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(context.getString(messageId))
						.setCancelable(false)
						.setPositiveButton(
								context.getString(R.string.custom_dialog_accept_btn),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
				return builder.create();
			}
		};
		// Replaces any dialog and tag attached earlier.
		attach(provider, "CustomDialog");
		return provider;
	}

	/**
	 * Rebuilds and attaches the last message dialog on the given (new) host context, so restore()
	 * shows that one; null when no message dialog was made.
	 */
	public DialogProvider recreateMessageDialog(Context context) {
		if (messageId == 0 || context == null) {
			return null;
		}
		return createMessageDialog(context, messageId);
	}

	/**
	 * Creates and attaches a new Dialog to be shown, as well as the dialog tag.
	 * 
	 * @param provider
	 *            The DialogProvider instance.
	 * @param tag
	 *            The dialog tag.
	 */
	public void attach(DialogProvider provider, String tag) {
		dialog = provider.createDialog();
		dialogTag = tag;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismissals from the button clear wasShowing. Dismissals from hide() keep it, so
				// restore() shows the dialog again.
				if (!dismissing)
					wasShowing = false;
			}
		});
	}

	/**
	 * Presents the dialog.
	 */
	public void show() {
		if (dialog != null) {
			wasShowing = true;
			dialog.show();
		}
	}
}
