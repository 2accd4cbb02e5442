/*
 * Stand-in for io.realm.hk_org_brareto_onthego_model_realm_NewsReadStateRealmProxyInterface, the
 * accessor interface Realm's annotation processor generates for NewsReadState (no processor runs
 * here). The stand-in Realm reads and writes the model's fields directly; these are the model's own
 * accessors.
 */
package io.realm;

public interface hk_org_brareto_onthego_model_realm_NewsReadStateRealmProxyInterface {
    String realmGet$newsId();
    long realmGet$timestamp();
    void realmSet$newsId(String value);
    void realmSet$timestamp(long value);
}
