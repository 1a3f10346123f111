/*
 * Checks the lookups that turn server text into enum constants, including how each treats unknown
 * and null input, and the membership barcode check.
 */
package app.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.model.ItemType;
import types.AppStatus;
import validation.BarcodeValidator;

public class TypeLookupTest {

    @Test
    public void applicationTypeIsFoundByItsServerString() {
        assertEquals(ApplicationType.SELF_CHECK_IN_ADMIN, ApplicationType.fromTypeName("checkin_admin"));
        assertEquals(ApplicationType.SHTML, ApplicationType.fromTypeName("SHTML"));
        // Unknown and null names give null, with no fallback constant.
        assertNull(ApplicationType.fromTypeName("unknown"));
        assertNull(ApplicationType.fromTypeName(null));
    }

    @Test
    public void appStatusReadsServerTextAndFallsBackToOpen() {
        assertEquals(AppStatus.WAITING_LIST, AppStatus.fromString("waiting_list"));
        // The display spelling with spaces around it still matches, and unknown or null text falls
        // back to OPEN.
        assertEquals(AppStatus.JOIN_WAIT_LIST, AppStatus.fromString(" Join Wait List "));
        assertEquals(AppStatus.OPEN, AppStatus.fromString("something else"));
        assertEquals(AppStatus.OPEN, AppStatus.fromString(null));
    }

    @Test
    public void itemTypeFallsBackToText() {
        assertEquals(ItemType.PHOTO, ItemType.fromString("photo"));
        // An unrecognised type such as post, and null, fall back to TEXT.
        assertEquals(ItemType.TEXT, ItemType.fromString("post"));
        assertEquals(ItemType.TEXT, ItemType.fromString(null));
    }

    @Test
    public void barcodeMustBeAMembershipCode() {
        // Letters, digits, a hyphen and an underscore pass; a URL and null fail.
        assertTrue(BarcodeValidator.isValid("AB-12_34"));
        assertFalse(BarcodeValidator.isValid("https://example.com/x"));
        assertFalse(BarcodeValidator.isValid(null));
    }
}
