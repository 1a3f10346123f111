/*
 * Pairs each kind of click with the short event name reported for it; for example, LIST_LONG_CLICK
 * gives "list_l_click".
 */
package app.core;

public enum AnalyticsAction {

    ACTION_CLICK("a_click"), ACTION_LONG_CLICK("a_l_click"), LIST_LONG_CLICK("list_l_click"),
    LIST_CLICK("list_click");

    private String eventName;

    AnalyticsAction(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

}
