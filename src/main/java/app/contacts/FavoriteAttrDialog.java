/*
 * Shows a dialog that lets the user mark a contact's email or phone attribute as a favorite.
 * showOptions reads the attribute at the adapter position and stops with a message while a sync
 * runs. It also stops for any category other than email or phone. Email gets a single-item list,
 * while phone gets a Call/SMS multi-choice list whose checked state lives in the SelectionView
 * presenter. Either way the finished builder goes to presenter.buildDialog, and
 * presenter.addAttribute receives the user's choice.
 */
package app.contacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Adapter;

import androidx.appcompat.app.AlertDialog;

import app.callbacks.SelectionView;
import app.core.AnalyticsAction;
import app.helpers.AttributeIndex;
import app.helpers.DialogController;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;

public class FavoriteAttrDialog {

    private Activity activity;
    private SelectionView presenter;

    public FavoriteAttrDialog(Activity act, SelectionView viewInterface) {
        activity = act;
        presenter = viewInterface;
    }

    public void showOptions(final int position,final Adapter adapter,
                            final AnalyticsAction action,final DialogController controller) {

        // Checked before the adapter is touched, so no favorite change can start while a sync is
        // running; the controller shows a message instead.
        if (SyncHelper.isSyncRunning(activity)) {
            controller.createMessageDialog(activity, R.string.sync_err_contact_fav_attr);
            controller.show();
            return;
        }

        final ComplexAttribute attr = (ComplexAttribute)adapter.getItem(position);

        Resources res = activity.getResources();

        // Lowercased so the category can be compared with the AttributeCategory names below; any
        // other category returns without a dialog.
        final String cat = attr.getCategory().toLowerCase();

        if (!cat.equals(AttributeIndex.AttributeCategory.EMAIL.getName()) &&
            !cat.equals(AttributeIndex.AttributeCategory.PHONE.getName()))
        {
            return;
        }

        // Only filled for email; the phone branch passes its own item labels.
        CharSequence[] name = new CharSequence[1];

        // Email gets a single item: remove when the attribute matches presenter.getDefaultEmailAttributeId(), otherwise
        // add with tabs stripped.
        if (cat.equals(AttributeIndex.AttributeCategory.EMAIL.getName())) {   //Email
            if (attr.getAttributeId() == presenter.getDefaultEmailAttributeId()) {
                name[0] = res.getString(R.string.contact_activity_remove_fav_longer_email);
            }
            else {
                name[0] = res.getString(R.string.contact_activity_add_fav_email).replaceAll("\t","");
            }
        }

        // Shared by both branches: for email, which is the tapped item index 0; for phone it is
        // DialogInterface.BUTTON_POSITIVE from the Save button.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.addAttribute(attr, cat, which);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (cat.equals(AttributeIndex.AttributeCategory.EMAIL.getName())) {
            builder.setTitle(res.getString(R.string.contact_activity_pick_action));
            builder.setItems(name, listener);
        } else {
            // Item 0 is Call and item 1 is SMS, matching the order of the labels passed to
            // setMultiChoiceItems; each starts checked only when this attribute is the current
            // default for it.
            if (attr.getAttributeId() == presenter.getDefaultPhoneAttributeId())
                presenter.setItemChecked(0, true);
            else
                presenter.setItemChecked(0, false);
            if (attr.getAttributeId() == presenter.getDefaultSmsAttributeId())
                presenter.setItemChecked(1, true);
            else
                presenter.setItemChecked(1, false);

            boolean[] selected = presenter.getSelected();
            boolean[] checked = presenter.getChecked();

            // A non-null checked array from the presenter replaces getSelected as the initial
            // state and is written back with setChecked.
            if (checked != null) {
                selected = checked;

                presenter.setChecked(selected);
            }

            builder.setTitle(res.getString(R.string.contact_activity_favorite_attr_multichoice_title));
            builder.setMultiChoiceItems(new String[]{
                    res.getString(R.string.contact_profile_call),
                    res.getString(R.string.contact_profile_sms)
            }, selected, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (which == 0)
                        presenter.setItemChecked(0, isChecked);
                    else
                        presenter.setItemChecked(1, isChecked);

                    // Writes the presenter's current selection back through setSelected after each
                    // toggle.
                    presenter.setSelected(presenter.getSelected());
                }
            });

            builder.setPositiveButton(res.getString(R.string.save), listener);
        }

        // Building and showing are left to the presenter; this method never calls create or show
        // on the builder.
        presenter.buildDialog(builder);
    }

}
