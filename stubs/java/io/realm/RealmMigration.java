// Stand-in for Realm Java's io.realm.RealmMigration: run when a Realm opens with a higher schema version.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
