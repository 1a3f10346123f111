package app.model;

/**
 * What the user posts to a feed: a text post, a photo or a file, or a like/unlike of an item.
 * The lower-case name is sent as the item type.
 */
public enum ItemType2 {
    POST,
    PHOTO,
    FILE,
    LIKE,
    UNLIKE
}
