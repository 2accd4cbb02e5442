/*
 * Stand-in for io.realm.internal.RealmObjectProxy (io.realm:realm-android-library), the interface
 * of the proxy classes Realm's processor generates. The models only test for it; nothing here
 * implements it, since the stand-in Realm stores the models' own classes.
 */
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
