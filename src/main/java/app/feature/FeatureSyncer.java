/*
 * Keeps the my_features table in step with the feature table for one contact. replaceFeatures
 * swaps in a new feature list. syncFeatures then marks every my_features row disabled, re-enables
 * rows still backed by an enabled feature, inserts missing ones and deletes whatever stayed
 * disabled. A feature counts when the contact belongs to its group or the group is in the
 * PreferencesManager group set.
 */
package app.feature;

import android.database.Cursor;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Feature;

import java.util.List;

import app.database.CacheDatabase;
import app.items.ApplicationItemsCache;
import app.permission.core.PreferencesManager;

public class FeatureSyncer {

  private Long contactId;
  private PreferencesManager groupSource;

  public FeatureSyncer(Long contactId) {
    this.contactId = contactId;
    this.groupSource = new PreferencesManager();
  }

  /**
   * Inserted rows carry enabled = 1, so they survive the final delete in syncFeatures.
   */
  private void insertFeature(CacheDatabase cacheDatabase, String name, Long topLevelGroupId) {
    // escape quotes so the name stays a single SQL string literal
    String escapedName = name != null ? name.replace("'", "''") : null;
    cacheDatabase.executeWritableQuery("INSERT OR REPLACE INTO my_features(feature_name, topLevelGroupId, enabled) " +
        " VALUES (" + " '" + escapedName + "'," + topLevelGroupId + ", 1)");
  }

  private void syncFeatures(CacheDatabase cacheDatabase) {
    // Marking everything disabled first is what lets the last delete drop features no longer
    // granted.
    cacheDatabase.executeWritableQuery("UPDATE my_features SET enabled = 0");

    String groups = ApplicationItemsCache.toSqlSet(groupSource.getGroupsSet());

    // re-enable the features that are still enabled for me or my groups

    String deleteDisabled =
        " UPDATE my_features SET enabled = 1 " +
            " WHERE EXISTS ( SELECT 1 FROM feature " +
            " JOIN groups ON feature.groupId = groups.groupId " +
            " LEFT JOIN groupmember ON feature.groupId = groupmember.groupId " +
            " WHERE  (groupmember.contactId = " + contactId + " " +
            "OR groups.groupId IN " + groups + ") " +
            " AND feature.enabled = 1 " +
            " AND feature.name = my_features.feature_name " +
            " AND groups.topLevelGroupId = my_features.topLevelGroupId )";

    // The LEFT JOIN keeps groups that have no member rows, so the preference group set alone can
    // still match them; the feature name and top-level group must both match the my_features row.
    cacheDatabase.executeWritableQuery(deleteDisabled);

    // insert anything enabled that is not yet existing for our groups

    String insertQuery =
        "SELECT feature.name, groups.topLevelGroupId " +
            " FROM feature " +
            " JOIN groups ON feature.groupId = groups.groupId " +
            " LEFT JOIN groupmember ON feature.groupId = groupmember.groupId " +
            " WHERE  (groupmember.contactId = " + contactId + " OR groups.groupId IN " + groups + " ) " +
            " AND feature.enabled = 1 " +
            " AND NOT EXISTS (" +
            "   SELECT 1 FROM my_features " +
            "   WHERE my_features.feature_name = feature.name " +
            "   AND my_features.topLevelGroupId = groups.topLevelGroupId )";

    Cursor cursor = null;

    // Each result row becomes one insert; the finally block closes the cursor even if an insert
    // throws.
    try {
      cursor = cacheDatabase.runQuery(insertQuery);
      if (cursor != null) {
        while (cursor.moveToNext()) {
          String name = cursor.getString(0);
          Long topLevelGroupId = cursor.getLong(1);
          insertFeature(cacheDatabase, name, topLevelGroupId);
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    // now cleanup

    cacheDatabase.executeWritableQuery("DELETE FROM my_features WHERE enabled = 0");

  }


  public void replaceFeatures(List<Feature> features) {

    // Old rows go before the new list is inserted, so the sync sees only the supplied features.
    AppDatabase.shared().featureModel().deleteAll();
    AppDatabase.shared().featureModel().insert(features);

    syncFeatures(AppDatabase.shared());
  }
}
