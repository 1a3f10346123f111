package state;

/**
 * The screens a fragment can be. Stored in a fragment's arguments under "fragment_type" so a screen
 * can be rebuilt from its arguments (see FragmentStack.pop).
 */
public enum FragmentType {
    Activation,
    BottomBox,
    Calendar,
    CheckInMap,
    CheckInMapless,
    Comments,
    Contact,
    ContactListing,
    Favorites,
    Feed,
    FilePickForm,
    GroupHome,
    GroupListing,
    HomePage,
    Profile,
    ProfilePrivate,
    QRCodeMembershipCard,
    Registration,
    SelectCheckInAccounts,
    SelfAdminCheckin,
    SelfAdminScan,
    SelfCheckin,
    WebFragment
}
