/*
 * Merges collections while keeping insertion order, and filters collections of h_2.
 */
package app.util

import b9.e_2
import k8.h_2

fun <T> Collection<T>?.union(collection: Collection<T>): Collection<T>? {
    // An empty argument returns the receiver as it is, even when the receiver is null.
    if (collection.isEmpty()) {
        return this
    }

    return if (this == null) {
        collection
    } else {
        // A LinkedHashSet receiver is changed in place. Other collections are copied first.
        if (this is LinkedHashSet<T>) {
            addAll(collection)
            this
        } else {
            val tmp = LinkedHashSet(this)
            tmp.addAll(collection)
            tmp
        }
    }
}


fun Iterable<h_2?>.nonDefaultScopes() = filterNotNull().filterTo(e_2<h_2>()) { it !== h_2.b_2.b }
