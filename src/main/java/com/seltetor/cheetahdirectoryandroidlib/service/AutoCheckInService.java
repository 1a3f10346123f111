/*
 * Runs one automatic check-in or check-out pass for a registration. doWork first calls
 * loadFromIntent, which reads the contact id, token and registration id, loads the CheckInItem and
 * its beacon feature from AppDatabase, and derives the window times. Outside the window the
 * service stops at once. Inside it, when a beacon is required and getBeacon() returns null, the
 * service enables Bluetooth scanning and monitoring and posts a delayed checkRunnable that stops
 * it later. Otherwise it checks in over the network or shows a reminder, then stops. The methods
 * share the timing and item fields, so loadFromIntent must run before any window or beacon check.
 */
package com.seltetor.cheetahdirectoryandroidlib.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.DirectoryEntryPoint;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Feature;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CTU;
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException;
import com.seltetor.cheetahdirectoryandroidlib.reminders.ReminderUtils;
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import api.ContactParser;
import api.DirectoryService;
import app.core.BluetoothHelper;
import app.core.CheckInAction;
import app.core.CrashReporter;
import app.core.DebugLog;
import app.core.ServiceLauncher;
import app.core.SignedUrlBuilder;
import app.items.ContactDao;
import app.data.QueryResult;

import notifier.ReminderDispatcher;

import model.AccountItem;

public class AutoCheckInService extends BaseBeaconAutoMonitoringService {
    private static final String TAG = DebugLog.tagFor(AutoCheckInService.class);

    /**
     * Epoch milliseconds set in loadFromIntent; checkOutMillis is Long.MAX_VALUE when the item has
     * no check-out time.
     */
    private long checkInStartMillis;
    private long checkInEndMillis;
    private long checkOutMillis;

    /**
     * CheckIn selects the check-in window and texts; any other value takes the check-out branches
     * throughout.
     */
    private CheckInAction checkInType;

    private String token;
    private Long contactId;
    /**
     * Null until a first check-in attempt fails; it is then filled from the response's related
     * accounts for a single retry.
     */
    private List<AccountItem> accounts;

    private String statusMessage;

    private CheckInItem checkInItem;
    /**
     * Set to false when a check-in attempt fails or throws.
     */
    private boolean active = true;

    private Handler handler2;

    /**
     * Records whether this service switched the Bluetooth request on, so that
     * disableBeaconScanning clears only a request it made.
     */
    private boolean beaconScanning = false;

    public AutoCheckInService() {
        super(TAG);
    }

    /* Runnable */
    private Runnable checkRunnable = new Runnable() {

        @Override
        public void run() {
            // The timed check re-tests nothing: when it fires, the service stops.
            AutoCheckInService.runTick(AutoCheckInService.this);
        }
    };

    /**
     * With no beacon feature for the registration, the default region is monitored; otherwise the
     * feature value is passed as the region's first argument and the other two are null.
     */
    private void handleBeaconFeature(Feature f) {
        if (f == null) {
            monitorDefaultRegion();
        } else {
            String value = f.getValue();
            createRegion(value, null, null);
        }
    }

    static void runTick(AutoCheckInService service) {
        service.finishService();
    }

    /**
     * Shared exit for doWork, the timed runnable and Bluetooth turning on outside the window; it
     * cancels the pending check before it stops monitoring, scanning and the service.
     */
    private void finishService() {
        handler2.removeCallbacks(checkRunnable);
        this.stopMonitoring();
        this.disableBeaconScanning();
        this.stopSelf();
    }

    /**
     * CheckIn is open while start <= now <= end; any other action is open from checkOutMillis on,
     * which never happens when no check-out time was parsed. For example, with start 9:00 and end
     * 9:15, now 9:10 is open and now 9:20 is closed.
     */
    private boolean isCheckInWindowOpen() {
        if (checkInItem == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (checkInType == CheckInAction.CheckIn) {
            return (now >= checkInStartMillis) && (checkInEndMillis >= now);
        } else {
            return (now >= checkOutMillis);
        }
    }

    /**
     * For CheckIn, the check fires at the window end, or 3 seconds from now if the end has already
     * passed. Otherwise it fires five minutes after the check-out time; for example, check-out at
     * 17:00 with now at 17:02 gives a delay of 3 minutes.
     */
    private void scheduleNextCheck() {
        if (checkInItem == null) {
            handler2.removeCallbacks(checkRunnable);
            handler2.post(checkRunnable );
        }

        long now = System.currentTimeMillis();

        if (checkInType == CheckInAction.CheckIn) {
            long delta = (checkInEndMillis >= now) ? (checkInEndMillis - now) : 3000;
            handler2.removeCallbacks(checkRunnable);
            handler2.postDelayed(checkRunnable, delta);

        } else {
            long delta = (checkOutMillis + 5 * 60000) - now; //5 minutes after check-out time
            handler2.removeCallbacks(checkRunnable);
            handler2.postDelayed(checkRunnable, delta);
        }
    }

    /**
     * Writes the contact id, token and registration id back into extras, with ids defaulting to
     * -1, so extras holds them even when the intent lacked them. It stops early in three cases:
     * registration -1, which leaves no item; a missing item, which happens after the beacon region
     * is set up; and an unparsable start or end, which clears checkInItem so that doWork finishes.
     */
    public void loadFromIntent(Intent intent) {
        CTU utils = new CTU();
        extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        contactId = intent.getLongExtra("myContactId", -1);
        extras.putLong("myContactId", contactId);
        token = intent.getStringExtra("token");
        extras.putString("token", token);

        long registrationId = intent.getLongExtra("registrationId", -1);
        extras.putLong("registrationId", registrationId);

        if (registrationId == -1) {
            return;
        }

        checkInItem = AppDatabase.shared().checkInItemModel().
                getCheckInItem(registrationId);

        Feature beaconFeature = AppDatabase.shared().featureModel().
                getBeaconUUIDFeatureByRegistrationId(registrationId);

        handleBeaconFeature(beaconFeature);

        if (checkInItem == null) {
            return;
        }

        // All three times are parsed with the same format field from CTU.
        Date checkInTime = checkInItem.getCheckInTimeUTC(utils.yyyy_MM_dd__HHmmss__UTC);
        Date checkInEndTime = checkInItem.getCheckInEndTimeUTC(utils.yyyy_MM_dd__HHmmss__UTC);
        Date checkOutTime = checkInItem.getCheckOutTimeUTC(utils.yyyy_MM_dd__HHmmss__UTC);

        if (checkInTime == null || checkInEndTime == null) {
            checkInItem = null;
            return;
        }

        this.checkInStartMillis = checkInTime.getTime();
        this.checkInEndMillis = checkInEndTime.getTime();
        this.checkOutMillis = (checkOutTime != null) ? checkOutTime.getTime() : Long.MAX_VALUE;

        checkInType = CheckInAction.fromCheckInItem(checkInItem);

    }

    /**
     * Requests Bluetooth only when the current item's action needs a beacon, and records that it
     * did.
     */
    protected void enableBeaconScanning() {
        if (isBeaconRequired()) {
            BluetoothHelper.setBluetoothRequested(true);
            beaconScanning = true;
        }
    }

    /**
     * Clears the request only if enableBeaconScanning set it.
     */
    protected void disableBeaconScanning() {
        if (beaconScanning) {
            BluetoothHelper.setBluetoothRequested(false);
            beaconScanning = false;
        }
    }

    @Override
    protected void doWork(Intent intent) {
        loadFromIntent(intent);

        if (checkInItem == null) {
            finishService();
            return;
        }

        boolean isTime = isCheckInWindowOpen();

        if (!isTime) {
            finishService();
            return;
        }

        this.startForegroundNotification();

        // Waiting for a beacon: the service returns here without stopping and keeps monitoring
        // until the scheduled runnable finishes it.
        boolean isEntry = isBeaconRequired() && getBeacon() == null;
        if (isEntry) {
            this.enableBeaconScanning();
            this.startMonitoring();
            this.scheduleNextCheck();
            return;
        }

        // The window is tested again just before acting, since time has passed since the first
        // test.
        if (this.isCheckInWindowOpen()) {
            sendReminder();
        }

        finishService();
    }

    @Override
    public void onBluetoothStateChanged(Intent intent) {
        // Bluetooth turning on inside the window resumes monitoring, while outside it the service
        // finishes. Turning off only pauses monitoring and leaves the service running; other
        // states are ignored.
        int state = BluetoothHelper.getAdapterState(intent);
        switch (state) {
            case BluetoothAdapter.STATE_ON:
            case BluetoothAdapter.STATE_TURNING_ON:
                if (isCheckInWindowOpen()) {
                    this.startMonitoring();
                } else {
                    finishService();
                    return;
                }
                break;

            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_TURNING_OFF:
                stopMonitoring();
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is bound to the looper of the thread running onCreate, and scheduleNextCheck
        // and finishService depend on it existing.
        handler2 = new Handler(Looper.myLooper());
        startForegroundNotification();
    }

    /**
     * CheckIn uses the auto check-in title and body. Check-out uses the auto check-out title, with
     * the attendance-recorded text in place of the check-out body for IN_ONLY items. The method
     * reads checkInItem, so it needs a loaded item.
     */
    public Bundle buildReminderBundle() {
        Bundle args = new Bundle();
        if (checkInType == CheckInAction.CheckIn) {
            args.putString("title", getString(R.string.checkin_autocheckin_notif_title));
            args.putString("subtitle", getString(R.string.checkin_autocheckin_notif_body));
        } else {
            args.putString("title", getString(R.string.checkin_autocheckout_notif_title));
            if (checkInItem.getType() == CheckInItem.ServerCheckInType.IN_ONLY) {
                args.putString("subtitle", getString(R.string.checkin_attendance_recorded));
            } else {
                args.putString("subtitle", getString(R.string.checkin_autocheckout_notif_body));
            }
        }
        args.putInt("reminder_type", ReminderUtils.ReminderType.CheckIn.getTypeNum());
        args.putLong("registrationId", checkInItem.getRegistrationId());
        args.putLong("applicationId", checkInItem.getApplicationId());

        return args;
    }

    /**
     * An automatic-beacon item in CheckIn mode is checked in directly with no accounts. Otherwise
     * a reminder is shown for CheckIn, or for check-out only while the item is marked as checked
     * in.
     */
    public void sendReminder() {
        if (checkInItem == null) {
            return;
        }
        if (checkInItem.isAutomatic_beacon() && checkInType == CheckInAction.CheckIn) {
                performCheckIn(false);
        } else if( checkInType == CheckInAction.CheckIn || checkInItem.is_checked_in()){
                ReminderDispatcher.showReminder(this.buildReminderBundle());
            }
        }

        public void startForegroundNotification () {
            // Notification channels start at API 26, and from API 31 a PendingIntent must declare
            // its mutability, so FLAG_IMMUTABLE is set; tapping the notification opens
            // DirectoryEntryPoint.
            if (Build.VERSION.SDK_INT >= 26) {
                Intent i = new Intent(this, DirectoryEntryPoint.class);
                int flags = 0;
                if (Build.VERSION.SDK_INT >= 31) {
                    flags = PendingIntent.FLAG_IMMUTABLE;

                }
                PendingIntent pIntent
                        = PendingIntent.getActivity(this, 0, i, flags);

                String channelId = ServiceLauncher.serviceChannelName();
                Notification noti = new Notification.Builder(this, channelId)
                        .setContentTitle(DCApplication.getSession().getAppName() + " " + AutoCheckInService.this.getString(R.string.autocheckin))
                        .setContentText(null)
                        .setSmallIcon(DCApplication.getSession().getSmallIconRes())
                        .setContentIntent(pIntent)
                        .setTicker(DCApplication.getSession().getAppName() + " " + AutoCheckInService.this.getString(R.string.autocheckin))
                        .build();
                this.startForeground(101, noti);
            }
        }

        /**
         * True only when the item requires a beacon for the current action: the check-out beacon
         * for CheckOut, or the check-in beacon for CheckIn.
         */
        protected boolean isBeaconRequired () {
            if (checkInItem == null) {
                return false;
            }
            return (checkInItem.isRequire_check_out_beacon() && checkInType == CheckInAction.CheckOut) ||
                    (checkInItem.isRequire_check_in_beacon() && checkInType == CheckInAction.CheckIn);
        }

        /**
         * The first call (useAccounts false) posts the auto check-in without an account list. If
         * the server reports failure, the response's related accounts are kept and the method
         * calls itself once with useAccounts true, which adds them as account_list when the list
         * is non-empty. Failure on that second call, or any thrown error, sets active to false. On
         * success the item's checked-in and checked-out flags are set to match the action and the
         * item is saved.
         */
        public void performCheckIn ( boolean useAccounts){

            if (checkInItem == null) {
                return;
            }

            if (useAccounts && accounts == null) {
                return;
            }

            RApplication processApplication = AppDatabase.shared().applicationModel()
                    .getProcessApplicationByCheckInApplicationId(checkInItem.getApplicationId());

            if (processApplication == null) {
                CrashReporter.recordThrowableWithInfo(new NullPointerException("processApplication = null"),
                        "checkInItem.getApplicationId() = " + checkInItem.getApplicationId());
                return;
            }
            ContactDao groupHelper = new ContactDao();
            AppDatabase db = AppDatabase.shared();
            // The contact's external user id within the process application's group, together with
            // that group's external id, goes into the signed URL.
            String groupKey = groupHelper.getExtUserId(contactId, processApplication.getGroupId());
            String extGroupId = db.groupModel().getExtGroupId(processApplication.getGroupId());

            try {
                String url = SignedUrlBuilder.buildTimedUrl(checkInItem.getRegistrationId(),
                        checkInItem.is_flex_shift(), processApplication, groupKey, extGroupId, contactId, token);

                HashMap<String, String> params = new HashMap<>();
                params.put("action_type", "autocheckin");

                if (accounts != null && accounts.size() > 0) {
                    String[] ids = new String[accounts.size()];
                    // For example, accounts with ids 4 and 9 give account_list "4,9".
                    for (int i = 0; i < accounts.size(); i++) {
                        ids[i] = "" + accounts.get(i).getAccountId();
                    }
                    params.put("account_list", TextUtils.join(",", ids));
                }

                params.put("beacon", "Auto");

                QueryResult<ContactParser> result = DirectoryService.checkUserInRequest(url, params);
                statusMessage = result.getKey();

                if (result.isSuccess()) {
                    if (checkInType == CheckInAction.CheckIn) {
                        checkInItem.setIs_checked_in(true);
                        checkInItem.setIs_checked_out(false);
                        db.checkInItemModel().update(checkInItem);
                    } else {
                        checkInItem.setIs_checked_in(false);
                        checkInItem.setIs_checked_out(true);
                        db.checkInItemModel().update(checkInItem);
                    }
                } else {
                    if (!useAccounts) {
                        accounts = result.getValue().getRelatedAccounts();
                        performCheckIn(true);
                    } else {
                        active = false;
                    }
                }

            } catch (HashRequestException e) {
                active = false;
                // One specific error code swaps in the check-connection string; every other code
                // keeps the exception's own message.
                if (e.getErrorCode() == -116) {
                    statusMessage = getString(R.string.error_check_connection);
                } else {
                    statusMessage = e.getMessage();
                }
                return;
            } catch (CheetahException e) {
                active = false;
                if (e.getErrorCode() == -116) {
                    statusMessage = getString(R.string.error_check_connection);
                } else {
                    statusMessage = e.getMessage();
                }
            }
        }

    }
