package app.callbacks;

import android.os.Bundle;

/**
 * Contract for objects that carry session-related metadata such as auth token,
 * user ID, and extra bundled data.
 */
public interface SessionExtras {
    /** @return auth token or null. */
    String getToken();

    /** @return user ID or null. */
    Long getMyContactId();

    /** @return extra bundled data or null. */
    Bundle getExtras();
}
