// Stand-in for filestack-java's Client (not served): uploads a file to the file store at a base
// URL (the stand-in directory server's api/store/S3: POST the bytes, ?filename=&mimetype=; it
// answers JSON with the handle and url) and returns the stored file's FileLink. There are no
// cloud sources here.
package com.filestack;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Client {
    private final String baseUrl;

    /** baseUrl: the store's base URL, ending in "/". */
    public Client(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Uploads the file at path. (intelligent, the chunked-upload switch, makes no difference here.) */
    public FileLink upload(String path, boolean intelligent, StorageOptions options) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return store(readAll(in), options);
        }
    }

    /** Uploads the stream to its end (size, its expected length, only sizes chunks in the real client). */
    public FileLink upload(InputStream input, int size, boolean intelligent, StorageOptions options) throws IOException {
        try (InputStream in = input) {
            return store(readAll(in), options);
        }
    }

    public FileLink storeCloudItem(String providerName, String path, StorageOptions options) throws IOException {
        throw new IOException("No cloud source \"" + providerName + "\" here; only local files can be uploaded");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private FileLink store(byte[] bytes, StorageOptions options) throws IOException {
        String query = "";
        if (options.getFilename() != null) {
            query += "filename=" + URLEncoder.encode(options.getFilename(), "UTF-8") + "&";
        }
        if (options.getMimeType() != null) {
            query += "mimetype=" + URLEncoder.encode(options.getMimeType(), "UTF-8");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "api/store/S3?" + query).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Store answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                JSONObject reply = new JSONObject(new String(readAll(in), "UTF-8"));
                return new FileLink(reply.getString("handle"), reply.optString("url", null));
            } catch (JSONException e) {
                throw new IOException("Store answered no handle", e);
            }
        } finally {
            connection.disconnect();
        }
    }
}
