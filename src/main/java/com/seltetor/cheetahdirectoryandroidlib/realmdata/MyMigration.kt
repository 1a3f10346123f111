/*
 * Handles any schema version change by deleting all stored data instead of converting it.
 */
package com.seltetor.cheetahdirectoryandroidlib.realmdata

import io.realm.DynamicRealm
import io.realm.RealmMigration

class MyMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        realm.deleteAll()
    }
}
