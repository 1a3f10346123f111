/*
 * Room entity for the one account row, with static helpers that load it, change some fields and
 * save it back. instance() returns the stored row, or a new object whose id defaults to 1, so each
 * update call reads, changes and saves the same key. The update methods are static synchronized,
 * so within the process they run one at a time. The readers work out the prospective status, menu
 * item names, whether contact screens exist and which home page to open from per-group maps, which
 * Converters stores as JSON text.
 */
package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.core.util.Pair;
import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The signed-in user's account: one row (id 1) holding the contact id, the encrypted token, the
 * chosen group, the dirty flag and, per group id, the user's external id, home page, status letter,
 * menu items and priority.
 */
@Entity(tableName = "user_account_data")
@TypeConverters(UserAccountData.Converters.class)
public class UserAccountData {

    /**
     * Pairs each status with its letter; getOverallStatus checks only the Prospective letter.
     */
    public enum ProspectiveStatus {
        Prospective("P"), Full("F");

        private final String statusLetter;

        ProspectiveStatus(String statusLetter) {
            this.statusLetter = statusLetter;
        }

        public String getStatusLetter() {
            return statusLetter;
        }
    }

    @PrimaryKey
    public int id = 1;
    public Long myContactId;
    public String encryptedToken;
    public Long topGroupId;
    public Long chosenUIGroup;
    public boolean dbDirty;
    /**
     * Keyed by group id. New objects start with empty maps, but maps loaded from the database come
     * from Converters.toMap, which gives null for a null column.
     */
    public Map<Long, String> extUserIds = new HashMap<>();
    public Map<Long, String> homePages = new HashMap<>();
    public Map<Long, String> statuses = new HashMap<>();
    /**
     * Starts null, unlike the other maps; updateUserDataWithMenuItems creates it before use, and
     * each reader checks it for null.
     */
    public Map<Long, String> menuItems;
    public Map<Long, String> groupPriorities = new HashMap<>();

    // ---- the stored row

    /**
     * The stored account, or an empty one when none is stored.
     */
    public static UserAccountData instance() {
        UserAccountData data = AppDatabase.shared().userAccountData().get();
        return data != null ? data : new UserAccountData();
    }

    public static void reset() {
        AppDatabase.shared().userAccountData().deleteUserAccountData();
    }

    private static void save(UserAccountData data) {
        AppDatabase.shared().userAccountData().insert(data);
    }

    /**
     * Each update loads through instance(), changes only the named fields and saves the whole
     * object. Locking on the class stops two updates here from loading the same state and losing
     * each other's change.
     */
    public static synchronized void updateUserData(Long myContactId, Long topGroupId) {
        UserAccountData data = instance();
        data.myContactId = myContactId;
        data.topGroupId = topGroupId;
        save(data);
    }

    public static synchronized void updateUserData(Long myContactId, String encryptedToken, Long topGroupId) {
        UserAccountData data = instance();
        data.myContactId = myContactId;
        data.encryptedToken = encryptedToken;
        data.topGroupId = topGroupId;
        save(data);
    }

    public static synchronized void updateUserDataWithDirtyFlag(boolean dirty) {
        UserAccountData data = instance();
        data.dbDirty = dirty;
        save(data);
    }

    public static synchronized void updateUserDataWithUIChosenGroup(Long groupId) {
        UserAccountData data = instance();
        data.chosenUIGroup = groupId;
        save(data);
    }

    public static synchronized void updateUserDataWithExtUserId(Long groupId, String extUserId) {
        UserAccountData data = instance();
        data.extUserIds.put(groupId, extUserId);
        save(data);
    }

    public static synchronized void updateUserDataWithHomePage(Long groupId, String homePage) {
        UserAccountData data = instance();
        data.homePages.put(groupId, homePage);
        save(data);
    }

    public static synchronized void updateUserDataWithStatus(Long groupId, String status) {
        UserAccountData data = instance();
        data.statuses.put(groupId, status);
        save(data);
    }

    public static synchronized void updateUserDataWithMenuItems(Long groupId, String menuItems) {
        UserAccountData data = instance();
        // menuItems may be null on a new object or on a row stored without it, so it is created
        // before the put.
        if (data.menuItems == null) data.menuItems = new HashMap<>();
        data.menuItems.put(groupId, menuItems);
        save(data);
    }

    public static synchronized void updateUserDataWithGroupPriority(Long groupId, Long priority) {
        UserAccountData data = instance();
        // Priorities are kept as text; a null priority stores a null value, which
        // getHomePageByGroupPriority ranks after every numeric priority.
        data.groupPriorities.put(groupId, priority != null ? priority.toString() : null);
        save(data);
    }

    // ---- readers

    public boolean isEmpty() {
        // Only the contact id decides emptiness; a stored token with no contact id still counts as
        // empty.
        return myContactId == null;
    }

    public boolean isTokenEmpty() {
        return encryptedToken == null || encryptedToken.length() == 0;
    }

    /**
     * Prospective when every known group status is "P"; Full otherwise (and with no status).
     */
    public ProspectiveStatus getOverallStatus() {
        if (statuses == null || statuses.isEmpty()) return ProspectiveStatus.Full;
        for (String status : statuses.values()) {
            // Values are trimmed and upper-cased before the check, so " p" and "Pending" both
            // count as prospective; one null, "F" or other value makes the whole account Full.
            // Example: {1:"P", 2:"p"} gives Prospective, and {1:"P", 2:"F"} gives Full.
            if (status == null || !status.trim().toUpperCase(Locale.US).startsWith(ProspectiveStatus.Prospective.getStatusLetter())) {
                return ProspectiveStatus.Full;
            }
        }
        return ProspectiveStatus.Prospective;
    }

    public boolean isProspective() {
        return getOverallStatus() == ProspectiveStatus.Prospective;
    }

    /**
     * The group's menu item names ("Directory, Feed" → ["directory", "feed"]); null when the group
     * has none.
     */
    public List<String> getMenuItemNamesForGroupIdLowercased(Long groupId) {
        if (menuItems == null) return null;
        String items = menuItems.get(groupId);
        if (items == null) return null;
        List<String> names = new ArrayList<>();
        // split drops trailing empty strings and the loop skips blank pieces, so "a,,b," gives [a,
        // b] and "" gives an empty list, not null.
        for (String name : items.split(",")) {
            String trimmed = name.trim().toLowerCase(Locale.US);
            if (trimmed.length() > 0) names.add(trimmed);
        }
        return names;
    }

    /**
     * True when no group limits its menu, or some group's menu holds a contacts screen.
     */
    public boolean containsContactsRelatedMenuItems() {
        if (menuItems == null || menuItems.isEmpty()) return true;
        for (Long groupId : menuItems.keySet()) {
            List<String> names = getMenuItemNamesForGroupIdLowercased(groupId);
            // A group whose stored value is null counts as unrestricted and answers true at once.
            if (names == null) return true;
            for (String name : names) {
                // The checks match substrings of lowercased names, so "My Contacts" or "Favorites
                // list" also match; the result is false only when every group lists names and none
                // of them matches.
                if (name.contains("contact") || name.contains("directory") || name.contains("favorite")) return true;
            }
        }
        return false;
    }

    public String getExtUserIdForGroupId(Long groupId) {
        return extUserIds != null ? extUserIds.get(groupId) : null;
    }

    /**
     * (group id, home page) of the group with the lowest priority number that has a home page;
     * null when none has one.
     */
    public Pair<Long, String> getHomePageByGroupPriority() {
        Long bestGroup = null;
        long bestPriority = Long.MAX_VALUE;
        if (homePages == null) return null;
        for (Map.Entry<Long, String> entry : homePages.entrySet()) {
            if (entry.getValue() == null || entry.getValue().length() == 0) continue;
            // A group with no priority or an unparsable one gets Long.MAX_VALUE - 1, one below the
            // start value, so it can still win when no group has a number. Example: pages for
            // groups 5 and 7 with priorities {5:"2"}: group 5 gets 2, group 7 gets MAX-1, and
            // group 5 wins.
            long priority = Long.MAX_VALUE - 1;
            String p = groupPriorities != null ? groupPriorities.get(entry.getKey()) : null;
            if (p != null) {
                try {
                    priority = Long.parseLong(p);
                } catch (NumberFormatException ignored) {
                    // no usable priority: ranked last
                }
            }
            // Strict less-than keeps the entry met first on a tie, and HashMap iteration order
            // decides which entry that is.
            if (priority < bestPriority) {
                bestPriority = priority;
                bestGroup = entry.getKey();
            }
        }
        return bestGroup != null ? Pair.create(bestGroup, homePages.get(bestGroup)) : null;
    }

    public Long getMyContactId() {
        return myContactId;
    }

    public String getEncryptedToken() {
        return encryptedToken;
    }

    public Long getTopGroupId() {
        return topGroupId;
    }

    public Long getChosenUIGroup() {
        return chosenUIGroup;
    }

    public boolean getDbDirty() {
        return dbDirty;
    }

    public Map<Long, String> getMenuItems() {
        return menuItems;
    }

    /**
     * Stores the per-group maps as JSON text.
     */
    public static class Converters {
        private static final Gson GSON = new Gson();

        @TypeConverter
        public static String fromMap(Map<Long, String> map) {
            // Gson writes Long keys as JSON member names, which are strings.
            return map != null ? GSON.toJson(map) : null;
        }

        @TypeConverter
        public static Map<Long, String> toMap(String json) {
            if (json == null) return null;
            // The TypeToken makes Gson read the member names back as Long keys; the JSON text
            // "null" makes fromJson return null, which becomes an empty map.
            Map<Long, String> map = GSON.fromJson(json, new TypeToken<HashMap<Long, String>>() {}.getType());
            return map != null ? map : new HashMap<Long, String>();
        }
    }
}
