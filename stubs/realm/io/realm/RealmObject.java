/*
 * Stand-in for io.realm.RealmObject (io.realm:realm-android-library), the base of the app's stored
 * models. The app calls none of its members.
 */
package io.realm;

public abstract class RealmObject implements RealmModel {
}
