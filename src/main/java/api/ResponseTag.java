/*
 * Each constant pairs a kind of server XML message with the element name that getTagName returns.
 * The names are kept exactly as written, mixed case included, e.g. "directorychangesresponse" next
 * to "BadContentResponse".
 */
package api;

public enum ResponseTag {
    AUTH_REQUEST_TAG_NAME("directoryAuthResponse"),
    /**
     * Unlike most constants, this name is a request element rather than a response.
     */
    CONTACTS_ON_DEMAND_REQUEST("directoryContactsOnDemandRequest"),
    AUTH_VERIFY_REQUEST_TAG_NAME("directoryAuthVerifyResponse"),
    AUTH_ANONYMOUS_TAG_NAME("directoryAnonymousResponse"),
    VERIFY_LOGIN("loginVerifyResponse"),
    ADD_FB_ID_TAG_NAME("directoryAddFacebookResponse"),
    CHECK_FB_ID_TAG_NAME("directoryCheckFacebookResponse"),
    CONTACT_LIST_TAG_NAME("directoryContactListResponse"),
    CONTACT_TAG_NAME("contact"),

    ATTRIBUTE_TYPE_TAG_NAME("attributeType"),
    STATUS_TAG_NAME("groupStatusType"),

    FAVORITE_CONTACT_TAG_NAME("favorite"),
    /**
     * Favourites have two names: "favorite" and the shorter "fav" under the API_2 constant.
     */
    FAVORITE_CONTACT_TAG_NAME_API_2("fav"),
    FEATURE_TAG_NAME("feature"),

    NOTIFICATION_CHANNELS_TAG_NAME("channel"),
    FIREBASE_NOTIFICATION_CHANNELS_TAG_NAME("channels"),

    SEND_NOTIFICATION_TOKEN_RESPONSE("notificationTokenResponse"),

    FAVORITE_MODIFY_TAG_NAME("directoryModifyFavoriteResponse"),
    ATTRIBUTE_MODIFY_TAG_NAME("directoryModifyAttributeResponse"),
    ATTRGROUP_MODIFY_TAG_NAME("directoryModifyAttributeGroupPermissionResponse"),
    FIND_JOIN_GROUP_TAG_NAME("directoryFindNewGroupsResponse"),

    APP_HASH_REQUEST_TAG_NAME("directoryApplicationHashResponse"),
    /**
     * This shares its element name with APP_HASH_REQUEST_TAG_NAME, so getTagName returns the same
     * string for both.
     */
    APPS_HASHES_REQUEST_TAG_NAME("directoryApplicationHashResponse"),

    COMMENTS("comments"),
    COMMENT("comment"),

    GROUP_LIST_TAG_NAME("group"),
    CHANGES_TAG_NAME("directorychangesresponse"),

    BAD_CONTENT_REPORT_NAME("BadContentResponse"),

    NAKED_TAG_NAME("response");

    private final String tagName;

    ResponseTag(String tag)
    { this.tagName = tag; }

    public String getTagName() {
      return tagName;
    }

}
