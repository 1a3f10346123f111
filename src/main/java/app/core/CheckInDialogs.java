/*
 * Builds the title and message for check-in result dialogs and passes them to the screen's
 * updateFilters. Every call uses an Ok label, null for the remaining two button arguments, and the
 * CHECKIN_INFO type. Titles and messages come from string resources chosen by the action. Error
 * text has an error-code line appended.
 */
package app.core;

import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem;

import app.callbacks.ItemScreen;
import app.ui.DialogType;

public class CheckInDialogs {
    /**
     * The title follows the action: checkin_unable, checkout_unable, or a general task error for
     * Auto. The message is str followed by "\nError code: N", or str alone when errorCode is 0.
     */
    public static void showErrorDialog(ItemScreen itemScreen, CheckInAction checkInAction, String str, int errorCode) {
        if (checkInAction == CheckInAction.CheckIn) {
            itemScreen.updateFilters(itemScreen.getActivity().getString(R.string.checkin_unable), str + ErrorMessages.getErrorMessageWithNewline(errorCode), itemScreen.getActivity().getString(R.string.dialog_get_ok_btn), null, null, DialogType.CHECKIN_INFO);
        } else if (checkInAction == CheckInAction.CheckOut) {
            itemScreen.updateFilters(itemScreen.getActivity().getString(R.string.checkout_unable), str + ErrorMessages.getErrorMessageWithNewline(errorCode), itemScreen.getActivity().getString(R.string.dialog_get_ok_btn), null, null, DialogType.CHECKIN_INFO);
        } else {
            itemScreen.updateFilters(itemScreen.getActivity().getString(R.string.error_task), str + ErrorMessages.getErrorMessageWithNewline(errorCode), itemScreen.getActivity().getString(R.string.dialog_get_ok_btn), null, null, DialogType.CHECKIN_INFO);
        }
    }

    public static void showCheckInSuccess(ItemScreen itemScreen, CheckInAction checkInAction, CheckInItem.ServerCheckInType serverCheckInType) {
        // This short form always passes false for attendance, so it never uses the attendance
        // wording.
        showCheckInSuccessDetailed(itemScreen, checkInAction, serverCheckInType, false);
    }

    /**
     * For CheckIn, IN_ONLY gives the attendance_recorded or in_only message, and any other server
     * type gives inout_out_req or inout, with attendance choosing between each pair. CheckOut
     * shows checkout_success_msg unless attendance is set. Auto always shows the checkout title
     * with the attendance_recorded message, whatever the type and flag.
     */
    public static void showCheckInSuccessDetailed(ItemScreen itemScreen, CheckInAction checkInAction, CheckInItem.ServerCheckInType serverCheckInType, boolean attendance) {
        if (checkInAction == CheckInAction.CheckIn) {
            String string = serverCheckInType == CheckInItem.ServerCheckInType.IN_ONLY ? attendance ? itemScreen.getActivity().getString(R.string.checkin_success_msg_attendance_recorded) : itemScreen.getActivity().getString(R.string.checkin_success_msg_in_only) : attendance ? itemScreen.getActivity().getString(R.string.checkin_success_msg_inout_out_req) : itemScreen.getActivity().getString(R.string.checkin_success_msg_inout);
            itemScreen.updateFilters(itemScreen.getActivity().getString(R.string.checkin_success_title), string, itemScreen.getActivity().getString(R.string.dialog_get_ok_btn), null, null, DialogType.CHECKIN_INFO);
        } else if (checkInAction == CheckInAction.CheckOut) {
            itemScreen.updateFilters(itemScreen.getActivity().getString(R.string.checkout_success_title), attendance ? itemScreen.getActivity().getString(R.string.checkin_success_msg_attendance_recorded) : itemScreen.getActivity().getString(R.string.checkout_success_msg), itemScreen.getActivity().getString(R.string.dialog_get_ok_btn), null, null, DialogType.CHECKIN_INFO);
        } else {
            itemScreen.updateFilters(itemScreen.getActivity().getString(R.string.checkout_success_title), itemScreen.getActivity().getString(R.string.checkin_success_msg_attendance_recorded), itemScreen.getActivity().getString(R.string.dialog_get_ok_btn), null, null, DialogType.CHECKIN_INFO);
        }
    }
}
