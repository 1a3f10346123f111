package app.checkin

import app.ui.ListState

/**
 * Saved states of the check-in listings.
 */
class ListingState {
    /** State of the admin check-in list. */
    class CheckInStateWrapper : ListState()
}
