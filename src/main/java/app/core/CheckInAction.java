/*
 * Check-in verbs paired with their string values. fromCheckInItem picks the opposite of the item's
 * current state, so a checked-in item gives CheckOut; it never returns Auto.
 */
package app.core;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem;

public enum CheckInAction {
    CheckIn("checkin"),
    CheckOut("checkout"),
    Auto("auto");

    private String value;

    CheckInAction(String str) {
        this.value = str;
    }

    public static CheckInAction fromCheckInItem(CheckInItem checkInItem) {
        return checkInItem.is_checked_in() ? CheckOut : CheckIn;
    }

    public String getValue() {
        return value;
    }
}
