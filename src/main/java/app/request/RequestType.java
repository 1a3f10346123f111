package app.request;

/**
 * Enumeration of all request types.
 * Each constant defines a specific processing method or request behavior.
 */
public enum RequestType {
    /** Generic deserialization request. */
    Deserialize,
    /** Generic consume request. */
    Consume,
    /** Request consuming feeds data. */
    FeedConsume,
    /** Request deserializing feeds data. */
    FeedDeserialize,
    /** Request retrieving hash data from web endpoint. */
    WebGetHash,
    /** Request favoriting a contact. */
    FavoriteContact,
    /** Request favoriting an attribute. */
    FavoriteAttribute,
    /** Request retrieving group applications. */
    GetGroupApplications,
    /** Request retrieving profile photo. */
    ProfilePhoto,
    /** Request creating new spot join. */
    NewSpotJoin,
    /** Private contact request. */
    PrivateContact,
    /** Request user registration. */
    Registration,
    /** Request account activation. */
    Activation,
    /** Request logging event. */
    Logging,
    /** Request notifying server about subscriptions. */
    NotifyServerAboutSubs,
    /** Request retrieving feed filters. */
    FeedFiltersQuery,
    /** Request retrieving calendar filters. */
    CalendarFiltersQuery,
    /** Request retrieving contact filters. */
    ContactsFiltersQuery,
    /** Request loading contacts. */
    LoadContacts,
    /** Request uploading a comment. */
    UploadComment,
    /** Request uploading an item. */
    UploadItem,
    /** Request liking an item. */
    LikeItem,
    /** Request reporting content. */
    ReportContent,
    /** Request updating hash for bottom navigation apps. */
    UpdateHashForBottomApps,
    /** Request to load comments. */
    GetComments,
    /** Request to send user data. */
    SendUserData,
    /** Request logout user. */
    LogoutUser,
    /** Request checking the user in or out. */
    CheckUserInOut,
    /** Request for automatically checking-in. */
    AutoCheckIn,
    /** Request for enriching feed items. */
    EnrichFeedItems, HomePageRefresh,
    /**
     * This semicolon closes the constant list, so new constants go before it. Adding or reordering
     * constants changes ordinal() and values() order for every constant after the change.
     * CheckOutRequest, AppSubRequest and AppSubItemRequest always use WebGetHash.
     */
    ;
}
