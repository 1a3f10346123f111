// Stand-in for Realm Java's io.realm.Case: string matching mode of RealmQuery.equalTo.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
