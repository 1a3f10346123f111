/*
 * Checks PreferencesManager's stored sign-in and sync timing, starting each test from cleared
 * preferences. The API token is stored in a form other than its plain text and read back
 * decrypted, and logout removes it. A stored value that cannot be decoded reads as null, and a
 * saved activation is dropped once reading the token finds none. Finally, the incremental sync
 * becomes due again once the last sync time is old enough.
 */
package app.permission.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The stored sign-in (API token, activation) and the incremental sync schedule. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesManagerTest {
    private PreferencesManager prefs;

    @Before
    public void setUp() {
        prefs = new PreferencesManager();
        prefs.clearAll();
    }

    @Test
    public void tokenIsStoredEncryptedAndGoneAfterLogout() {
        String stored = PreferencesManager.saveApiToken("secret-token");
        // The returned stored form must differ from the plain token, while the decrypted read
        // returns the token unchanged.
        assertNotEquals("secret-token", stored);
        assertTrue(prefs.hasApiToken());
        assertEquals("secret-token", PreferencesManager.getDecryptedApiToken());

        prefs.logoutClear();
        assertFalse(prefs.hasApiToken());
        assertNull(PreferencesManager.getDecryptedApiToken());
    }

    @Test
    public void aStoredTokenThatNoLongerDecryptsReadsAsNoneBeforeAContactIsStored() {
        // A value that is not valid Base64 must read as null rather than throw.
        assertNull(PreferencesManager.decryptToken("fallback_not*base64"));
    }

    @Test
    public void activationIsDroppedWhenNoTokenIsStored() {
        prefs.saveActivation(PreferencesManager.ActivationMethod.EMAIL, "1234");
        assertTrue(prefs.hasActivation());
        assertEquals("email", prefs.getActivationMethod());

        // Reading the token when none is stored also clears the activation, so hasActivation is
        // false after this call.
        assertNull(PreferencesManager.getDecryptedApiToken());
        assertFalse(prefs.hasActivation());
    }

    @Test
    public void incrementalSyncIsDueTwoHoursAfterTheLast() {
        // With no sync time saved, a sync is due. A time of now is not due, and a time three hours
        // old is due again.
        assertTrue(prefs.isIncSyncDue());
        prefs.setIncSyncTime(new Date());
        assertFalse(prefs.isIncSyncDue());
        prefs.setIncSyncTime(new Date(System.currentTimeMillis() - 3 * 3600 * 1000L));
        assertTrue(prefs.isIncSyncDue());
    }
}
