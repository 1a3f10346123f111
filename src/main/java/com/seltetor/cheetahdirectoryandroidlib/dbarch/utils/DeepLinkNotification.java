package com.seltetor.cheetahdirectoryandroidlib.dbarch.utils;

import java.util.Map;

/**
 * A push notification's deep link (read from its JSON with Gson): the screen it opens.
 */
public class DeepLinkNotification {
    public String feature;
    public long groupId;
    public String title;
    public Map<String, String> params;
    /** Tag of the notification that carried the link (cancelled with id 3 once opened). */
    public String tag;

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return "DeepLinkNotification{feature=" + feature + "}";
    }
}
