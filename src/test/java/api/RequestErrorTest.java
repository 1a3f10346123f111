/*
 * Checks which CheetahException a DirectoryService call raises for each kind of failure: an
 * unresolvable host, no active network, a refused connection and an HTTP error status. Each case
 * points the client at a chosen base URL through the JVM-wide "directory.serverUrl" system
 * property. After each test the property is cleared again.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.ConnectivityManager;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.utils.CheetahException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import static org.robolectric.Shadows.shadowOf;

import stubserver.DirectoryServer;

/** How the client maps failures to CheetahException codes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
public class RequestErrorTest {

    /**
     * The property is global to the JVM, so leaving it set would point every later test at an
     * unreachable or stopped server.
     */
    @After
    public void clear() {
        System.clearProperty("directory.serverUrl");
    }

    /**
     * Runs one features request that must fail and returns its error code.
     */
    private static int codeOfFeaturesRequest() {
        try {
            DirectoryService.getFeatures(1001L, "token");
            fail("no error");
            // Never reached, since fail throws an AssertionError; the compiler still requires a
            // return on this path.
            return 0;
        } catch (CheetahException e) {
            return e.getErrorCode();
        }
    }

    @Test
    public void unknownHostIsMinus118AndOfflineIsMinus116() {
        // The .invalid top-level domain is reserved never to resolve, so the request fails at the
        // host lookup.
        System.setProperty("directory.serverUrl", "http://directory.invalid/");
        assertEquals(-118, codeOfFeaturesRequest());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network reported and the same unresolvable URL still set, the different
        // code shows that the offline state is reported instead of the host failure.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-116, codeOfFeaturesRequest());
    }

    @Test
    public void refusedConnectionAndServerErrorCarryTheirCause() throws IOException {
        int port;
        // Port 0 lets the system pick a free loopback port. The socket is closed at the end of the
        // try, so nothing listens there and the connect is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        System.setProperty("directory.serverUrl", "http://127.0.0.1:" + port + "/");
        try {
            DirectoryService.getFeatures(1001L, "token");
            fail("no error");
        } catch (CheetahException e) {
            assertTrue(e.getCause() instanceof java.net.ConnectException);
        }

        // an app URL the server does not know answers 404: no stream, the HTTP status is the message
        DirectoryServer server = DirectoryServer.start(0);
        try {
            DirectoryService.checkUserInRequest(server.getBaseUrl() + "apps/999/x?app=999", new java.util.HashMap<String, String>());
            fail("no error");
        } catch (CheetahException e) {
            // The message is passed as the assertion text, so a failure shows what the client
            // actually reported.
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 404"));
        } finally {
            // Stopping in finally frees the server's port even when the assertion fails.
            server.stop();
        }
    }
}
