package model;

/**
 * A cached new group ("spot") the contact may join.
 */
public class CachedItem {
    public long id;
    public String contactName;
    public String groupName;
    public Long spotId;
    public Long spotKey;
}
