package com.seltetor.cheetahdirectoryandroidlib.dbarch.utils;

/**
 * A push notification's deep link (read from its JSON with Gson): the screen it opens.
 */
public class DeepLinkNotification {
    public String feature;

    @Override
    public String toString() {
        return "DeepLinkNotification{feature=" + feature + "}";
    }
}
