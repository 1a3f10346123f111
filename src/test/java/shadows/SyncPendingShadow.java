package shadows;

import android.accounts.Account;
import android.content.ContentResolver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric's content resolver leaves isSyncPending to the system's sync service, which the host
 * doesn't have: here a requested sync that hasn't run counts as pending, as it does on a device.
 */
@Implements(ContentResolver.class)
public class SyncPendingShadow extends ShadowContentResolver {
    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return isSyncActive(account, authority);
    }
}
