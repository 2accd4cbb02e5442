/*
 * Stand-in for io.realm.RealmModel (io.realm:realm-android-library): marks a class whose objects
 * the stand-in Realm stores.
 */
package io.realm;

public interface RealmModel {
}
