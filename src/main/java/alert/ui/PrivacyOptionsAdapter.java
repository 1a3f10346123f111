/*
 * Shows privacy options as rows with a switch, either six directory options or one calendar
 * option, and turns each switch change into a pending setting. The static privacySettings object
 * is shared by every adapter instance and every OptionToggleListener: the constructor loads its
 * snapshot and reads the current yes/no labels, and toggles write temporary values back to it.
 * After each toggle the app's shared handler is reset to call applyPrivacyChanges on the
 * application once no toggle has happened for five seconds.
 */
package alert.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;

import app.permission.core.PreferencesManager;
import app.permission.core.PrivacyOption;
import app.permission.core.YesNoValue;

public class PrivacyOptionsAdapter extends BaseAdapter {
    /**
     * Being static, it is reachable from the static OptionToggleListener, and each new adapter's
     * loadSnapshot call acts on this one object for every user of it.
     */
    public static PreferencesManager privacySettings = new PreferencesManager();

    private java.util.List<OptionItem> options;
    private Context context;
    private int layoutResId;

    public PrivacyOptionsAdapter(Activity activity, PrivacyMode mode) {
        this.context = activity;
        this.layoutResId = R.layout.privacy_option_edit_item;
        // The snapshot is loaded before the getters below are read to seed each switch's starting
        // state.
        privacySettings.loadSnapshot();

        switch (mode) {
            case Directory:
                java.util.ArrayList<OptionItem> directoryOptions = new java.util.ArrayList<>();
                // Only the first directory option, hide all, carries a hint; the other five use
                // the constructor without one, so their hint views are hidden.
                directoryOptions.add(new OptionItem(activity.getString(R.string.directory_privacy_hide_all)
                        , this.context.getString(R.string.directory_privacy_hint), mode, PrivacyOption.HideAll
                        , isYes(privacySettings.getHideAll())));
                directoryOptions.add(new OptionItem(activity.getString(R.string.directory_privacy_hide_work_phone)
                        , mode, PrivacyOption.HideWorkPhone, isYes(privacySettings.getHideWorkPhone())));
                directoryOptions.add(new OptionItem(activity.getString(R.string.directory_privacy_hide_cell_phone)
                        , mode, PrivacyOption.HideCellPhone, isYes(privacySettings.getHideCellPhone())));
                directoryOptions.add(new OptionItem(activity.getString(R.string.directory_privacy_hide_address)
                        , mode, PrivacyOption.HideAddress, isYes(privacySettings.getHideAddress())));
                directoryOptions.add(new OptionItem(activity.getString(R.string.directory_privacy_hide_email)
                        , mode, PrivacyOption.HideEmail, isYes(privacySettings.getHideEmail())));
                directoryOptions.add(new OptionItem(activity.getString(R.string.directory_privacy_hide_home_phone)
                        , mode, PrivacyOption.HideHomePhone, isYes(privacySettings.getHideHomePhone())));
                this.options = directoryOptions;
                break;
            case Calendar:
                // Calendar mode has a single option, so the list is sized for one.
                java.util.ArrayList<OptionItem> calendarOptions = new java.util.ArrayList<>(1);
                calendarOptions.add(new OptionItem(activity.getString(R.string.calendar_privacy_option)
                        , this.context.getString(R.string.calendar_privacy_hint), mode, PrivacyOption.Calendar
                        , isYes(privacySettings.getHideCalendar())));
                this.options = calendarOptions;
                break;
        }
    }

    /**
     * Used by OptionToggleListener; true maps to the YES label and false to the NO label.
     */
    static String toLabel(boolean value) {
        return labelOf(value);
    }

    private static String labelOf(boolean yesNo) {
        return yesNo ? YesNoValue.YES.getLabel() : YesNoValue.NO.getLabel();
    }

    /**
     * Only a label equal to NO, ignoring case, counts as off; any other text, including an empty
     * or unknown label, reads as on, and a null label throws NullPointerException.
     */
    private boolean isYes(String label) {
        return !label.equalsIgnoreCase(YesNoValue.NO.getLabel());
    }

    @Override
    public int getCount() {
        return this.options.size();
    }

    @Override
    public Object getItem(int position) {
        return this.options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OptionItem option = this.options.get(position);
        OptionViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the root's layout params from XML are not applied.
            convertView = inflater.inflate(this.layoutResId, null);
            holder = new OptionViewHolder();
            holder.titleView = convertView.findViewById(R.id.text);
            holder.hintView = convertView.findViewById(R.id.hint);
            holder.toggleView = convertView.findViewById(R.id.toggle);
            convertView.setTag(holder);
        } else {
            holder = (OptionViewHolder) convertView.getTag();
        }

        holder.titleView.setText(option.title);
        // Rows without a hint collapse the hint view, so a hint left on a recycled row is not
        // shown.
        if (option.hint != null) {
            holder.hintView.setText(option.hint);
            holder.hintView.setVisibility(View.VISIBLE);
        } else {
            holder.hintView.setVisibility(View.GONE);
        }
        // The old listener is detached before setChecked, since changing the state of a recycled
        // switch would otherwise fire the previous row's listener and write a setting for the
        // wrong option.
        holder.toggleView.setOnCheckedChangeListener(null);
        holder.toggleView.setChecked(option.enabled);
        holder.toggleView.setOnCheckedChangeListener(new OptionToggleListener(option));
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // A row counts as enabled only while its option is switched on.
        return this.options.get(position).enabled;
    }

    public enum PrivacyMode {
        Calendar, Directory
    }

    /**
     * Non-static inner class; enabled is the live switch state, updated by the toggle listener so
     * a rebound row shows the latest value.
     */
    class OptionItem {
        public String title;
        public String hint;
        public boolean enabled;
        public PrivacyMode mode;
        public PrivacyOption option;

        /**
         * This constructor leaves hint null, which getView treats as no hint.
         */
        public OptionItem(String title, PrivacyMode mode, PrivacyOption option, boolean enabled) {
            this.title = title;
            this.mode = mode;
            this.enabled = enabled;
            this.option = option;
        }

        public OptionItem(String title, String hint, PrivacyMode mode, PrivacyOption option, boolean enabled) {
            this.title = title;
            this.hint = hint;
            this.mode = mode;
            this.enabled = enabled;
            this.option = option;
        }
    }

    static class OptionViewHolder {
        public TextView titleView;
        public TextView hintView;
        public Switch toggleView;
    }

    public static class OptionToggleListener implements CompoundButton.OnCheckedChangeListener {
        private OptionItem option;

        public OptionToggleListener(OptionItem option) {
            this.option = option;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                // The item is updated first, so a later getView shows the new state even if
                // writing the setting fails.
                this.option.enabled = isChecked;
                // Each option maps to its own temporary setter, given the YES or NO label; an
                // option reaching default changes nothing but still restarts the delay below.
                switch (this.option.option) {
                    case Calendar:
                        privacySettings.setTmpHideCalendar(toLabel(this.option.enabled));
                        break;
                    case HideAddress:
                        privacySettings.setTmpHideAddress(toLabel(this.option.enabled));
                        break;
                    case HideAll:
                        privacySettings.setTmpHideAll(toLabel(this.option.enabled));
                        break;
                    case HideCellPhone:
                        privacySettings.setTmpHideCellPhone(toLabel(this.option.enabled));
                        break;
                    case HideEmail:
                        privacySettings.setTmpHideEmail(toLabel(this.option.enabled));
                        break;
                    case HideHomePhone:
                        privacySettings.setTmpHideHomePhone(toLabel(this.option.enabled));
                        break;
                    case HideWorkPhone:
                        privacySettings.setTmpHideWorkPhone(toLabel(this.option.enabled));
                        break;
                    default:
                }
            } catch (Exception e) {
                // A failure is only logged; the delayed apply below is still scheduled.
                Log.e("PrivacyOptionsAdapter", "Failed to change privacy option", e);
            }

            // Restart the delay so changes are applied 5 s after the last toggle
            Handler h = DCApplication.getInstance().getHandler();
            // Passing null clears every pending callback and message on the app-wide handler, not
            // just an earlier apply; toggles at 0 s and 3 s give one apply at 8 s.
            h.removeCallbacksAndMessages(null);
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DCApplication.getInstance().applyPrivacyChanges();
                }
            }, 5000L);
        }
    }
}
