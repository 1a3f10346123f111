/*
 * Base of the HTTP requests. A subclass calls openStream, reads the stream it returns, then calls
 * cleanup to disconnect. openStream builds the URL (with a query for GET), sets timeouts, writes a
 * UTF-8 form body for POST, and reports either an exception or the response stream. One connection
 * field is shared by openStream and cleanup, so a request object drives one connection at a time.
 */
package api;

import android.content.Context;
import android.net.Uri;

import androidx.core.util.Pair;

import app.core.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Opens the HTTP stream of one request. POST sends params as form fields
 * (application/x-www-form-urlencoded); GET appends them to the URL's query. The connection stays
 * open until cleanup().
 */
public abstract class BaseRequest {
    /**
     * These are the first-attempt timeouts; openStream doubles both on a retry.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final String requestUrl;
    private final Map<String, String> params;
    protected final Context context;
    private HttpURLConnection connection;

    public BaseRequest(String requestUrl, Map<String, String> params, Context context) {
        this.requestUrl = requestUrl;
        this.params = params;
        this.context = context;
    }

    /**
     * Never throws: the first of the pair is the failure, the second the response body (null on
     * failure or on an HTTP error status). The retry attempt waits twice as long.
     */
    protected Pair<Exception, InputStream> openStream(boolean retry, HttpMethod method) {
        // Any connection left from an earlier attempt is closed first, so a retry does not keep
        // the previous one open.
        cleanup();
        // Example: a retry gets a 30000 ms connect timeout and a 60000 ms read timeout.
        int factor = retry ? 2 : 1;
        try {
            String url = requestUrl;
            // Parameters go into the query only for GET. Entries with a null key are skipped, and
            // Uri.Builder encodes the rest.
            if (method == HttpMethod.GET && params != null && params.size() > 0) {
                Uri.Builder builder = Uri.parse(url).buildUpon();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getKey() != null) builder.appendQueryParameter(e.getKey(), e.getValue());
                }
                url = builder.build().toString();
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS * factor);
            connection.setReadTimeout(READ_TIMEOUT_MS * factor);
            // Any method other than GET is sent as POST, but only HttpMethod.POST writes a body.
            connection.setRequestMethod(method == HttpMethod.GET ? "GET" : "POST");
            if (method == HttpMethod.POST) {
                byte[] body = formBody().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The length counts the bytes of the UTF-8 body, not its characters, so the
                // declared length stays right when values contain multibyte characters.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            // Reading the status sends the request and waits for the response headers, within the
            // timeouts.
            int status = connection.getResponseCode();
            // A status of 400 or more becomes an IOException carrying the code and message. The
            // connection stays open until cleanup.
            if (status >= 400) {
                return Pair.create(new IOException("HTTP " + status + " " + connection.getResponseMessage()), null);
            }
            return Pair.create(null, connection.getInputStream());
        } catch (Exception e) {
            return Pair.create(e, null);
        }
    }

    /**
     * Joins key=value pairs with &, each part URL-encoded as UTF-8, and drops null keys. Example:
     * a to "x y" and b to null give a=x+y&b=, in the map's iteration order.
     */
    private String formBody() throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() == null) continue;
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
                if (e.getValue() != null) sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /** Closes the connection opened by openStream. */
    protected void cleanup() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
