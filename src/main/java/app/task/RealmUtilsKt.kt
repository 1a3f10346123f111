/*
 * Deletes every object in this Realm within one committed transaction.
 */
package app.task

import io.realm.Realm

fun Realm.clearAndCommit() {
    beginTransaction()
    deleteAll()
    commitTransaction()
}
