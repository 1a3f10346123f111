// Stand-in for filestack-android's internal Util (not served): hands out the Filestack client.
// Its store's base URL is the system property "filestack.baseUrl" (runs and tests set it to the
// stand-in directory server's base URL); without it there is no client.
package com.filestack.android.internal;

import com.filestack.Client;

public class Util {
    private static Client client;
    private static String clientUrl;

    public static synchronized Client getClient() {
        String baseUrl = System.getProperty("filestack.baseUrl");
        if (baseUrl == null) {
            return null;
        }
        if (!baseUrl.equals(clientUrl)) {
            client = new Client(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
            clientUrl = baseUrl;
        }
        return client;
    }
}
