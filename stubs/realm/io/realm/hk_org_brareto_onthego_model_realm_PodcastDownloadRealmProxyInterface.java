/*
 * Stand-in for io.realm.hk_org_brareto_onthego_model_realm_PodcastDownloadRealmProxyInterface, the
 * accessor interface Realm's annotation processor generates for PodcastDownload (no processor runs
 * here). The stand-in Realm reads and writes the model's fields directly; these are the model's own
 * accessors.
 */
package io.realm;

public interface hk_org_brareto_onthego_model_realm_PodcastDownloadRealmProxyInterface {
    String realmGet$id();
    String realmGet$podcastTitle();
    String realmGet$episodeTitle();
    String realmGet$coverArtUrl();
    String realmGet$feed();
    String realmGet$feedUrl();
    String realmGet$fileUrl();
    String realmGet$fileName();
    String realmGet$mimeType();
    int realmGet$type();
    long realmGet$publishedAt();
    long realmGet$createdAt();
    long realmGet$updatedAt();
    long realmGet$soFar();
    long realmGet$total();
    boolean realmGet$isChecked();
    int realmGet$state();
    int realmGet$downloadId();
    int realmGet$userPaused();
    void realmSet$id(String value);
    void realmSet$podcastTitle(String value);
    void realmSet$episodeTitle(String value);
    void realmSet$coverArtUrl(String value);
    void realmSet$feed(String value);
    void realmSet$feedUrl(String value);
    void realmSet$fileUrl(String value);
    void realmSet$fileName(String value);
    void realmSet$mimeType(String value);
    void realmSet$type(int value);
    void realmSet$publishedAt(long value);
    void realmSet$createdAt(long value);
    void realmSet$updatedAt(long value);
    void realmSet$soFar(long value);
    void realmSet$total(long value);
    void realmSet$isChecked(boolean value);
    void realmSet$state(int value);
    void realmSet$downloadId(int value);
    void realmSet$userPaused(int value);
}
