/*
 * Maps each logical table to its SQL table name and flags the tmp_ variants as temporary. The
 * one-argument constructor sets the flag to false, and the two-argument constructor takes it from
 * the caller. Callers read the name through getTableName and can use isTemporary to pick out the
 * temporary entries.
 */
package app.database;

/**
 * Helper class containing names for all the DB tables.
 * 
 */
public enum DbTable {


	
	USER_ACCOUNT_DATA("user_account_data"),
	ACCESS_TYPE("accesstype"),
	APPLICATION("application"),
	ATTRIBUTE("attribute"),
	/**
	 * Each temporary entry is built with the two-argument constructor and true, and each has a
	 * matching permanent entry without the tmp_ prefix, e.g. TMP_ATTRIBUTE and ATTRIBUTE.
	 */
	TMP_ATTRIBUTE("tmp_attribute", true),
	ATTRIBUTE_GROUP("attributegroup"),
	TMP_ATTRIBUTE_GROUP("tmp_attributegroup", true),
	ATTRIBUTE_TYPE("attributetype"),
	CONTACT("contact"),
	TMP_CONTACT("tmp_contact", true),
	RECRUIT("recruit"),
	GROUPS("groups"),
	GROUP_MEMBER("groupmember"),
	TMP_GROUP_MEMBER("tmp_groupmember", true),
	PHOTO("photo"),
	TMP_PHOTO("tmp_photo", true),
	FAVORITE("favorite"),
	FEATURE("feature"),
	MY_FEATURES("my_features"),
	NOTIFICATION_CHANNELS("notification_channels"),
	POSITION("position"),
	TMP_POSITION("tmp_position", true),
    POSITION_TYPE("position_type"),
    POSITION_GROUP("position_group"),
    POSITION_MAPPING("position_mapping"),
	RELATIONSHIP("relationship"),
	RELATIONSHIP_TYPE("relationshiptype"),
	STATUS("status"),
	STATUS_TYPE("statustype"),
    SYNC_STATS("sync_stats"),
    NEW_SPOTS("new_spots"),
    APP_CACHE("app_cache"),
    APP_ITEMS_CACHE("app_items_cache"),
    CHECK_IN_ITEMS("check_in_items");

	private final String tableName;
	/**
	 * Fixed per constant; it is false for every entry built through the one-argument constructor.
	 */
	private final boolean temporary;

	private DbTable(final String name) {
		this.tableName = name;
		temporary = false;
	}

	public String getTableName() {
		return tableName;
	}

	public boolean isTemporary() {
		return temporary;
	}

	private DbTable(String tableName, final boolean temp) {
		this.tableName = tableName;
		this.temporary = temp;
	}

}
