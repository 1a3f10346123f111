package app.screens;

import androidx.annotation.Nullable;

import app.callbacks.DetailScreen;

/**
 * The sign-in screen as its code-entry fragments see it: they hand it the signed-in contact and
 * token, and ask it to go on to the main screen or back to the address form.
 */
public interface EntryScreen extends DetailScreen {
    void setContactId(@Nullable Long contactId);

    void setAuthToken(@Nullable String token);

    /** Signing in is done: open the main screen. */
    void onProceed();

    /** Back from the code form to the address form. */
    void onBack();

    void setExpanded(boolean expanded);
}
