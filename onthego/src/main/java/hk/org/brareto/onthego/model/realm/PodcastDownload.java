/*
 * Holds the stored fields of one podcast episode download as public fields that Realm maps to
 * storage, with int constants naming the values callers put into state and type. Reads and writes
 * are meant to go through the realmGet$ and realmSet$ methods. These touch the fields directly
 * here, but a generated proxy subclass can override them. The no-argument constructor lets such a
 * proxy inject its object context before any access. getId is the only accessor outside the
 * prefixed pairs, and it reads through realmGet$id for the same reason.
 */
package hk.org.brareto.onthego.model.realm;

import io.realm.internal.RealmObjectProxy;
import io.realm.hk_org_brareto_onthego_model_realm_PodcastDownloadRealmProxyInterface;
import io.realm.RealmObject;

/**
 * Stored record of one podcast episode download. Every field has a matching realmGet$ and
 * realmSet$ pair.
 */
public class PodcastDownload extends RealmObject implements hk_org_brareto_onthego_model_realm_PodcastDownloadRealmProxyInterface {

    /**
     * Values for state. Nothing in this class limits state to these five, because realmSet$state
     * stores any int.
     */
    public static final int STATE_DOWNLOAD_ERROR = 0;
    public static final int STATE_PREPAREING = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_DOWNLOADED = 4;

    /**
     * Values for type. realmSet$type likewise stores any int.
     */
    public static final int TYPE_AUDIO = 1;
    /**
     * No type constant uses 0, so a record whose type is never set keeps the Java default of 0 and
     * matches neither TYPE_AUDIO nor TYPE_VIDEO.
     */
    public static final int TYPE_VIDEO = 2;

    /**
     * getId returns this value. Nothing in this class assigns it, so it stays null until
     * realmSet$id is called.
     */
    public String id;
    public String podcastTitle;
    public String episodeTitle;
    public String coverArtUrl;
    public String feed;
    public String feedUrl;
    public String fileUrl;
    public String fileName;
    public String mimeType;
    /**
     * Holds one of the TYPE constants by convention only; the field itself accepts any int.
     */
    public int type;
    public long publishedAt;
    public long createdAt;
    public long updatedAt;
    /**
     * soFar and total are stored independently, with no check that soFar stays at or below total,
     * and total may be 0.
     */
    public long soFar;
    public long total;
    public boolean isChecked;
    /**
     * An unset state keeps the default 0, which equals STATE_DOWNLOAD_ERROR rather than
     * STATE_PREPAREING, so a fresh record reads as an error until state is set.
     */
    public int state;
    public int downloadId;
    /**
     * userPaused is an int rather than a boolean like isChecked, and realmSet$userPaused stores
     * whatever value it is given.
     */
    public int userPaused;

    public PodcastDownload() {
        // Lets a generated proxy subclass set up its state
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Reads through realmGet$id rather than the field, so an override in a proxy subclass is
     * honoured.
     */
    public String getId() {
        return realmGet$id();
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$podcastTitle() {
        return podcastTitle;
    }

    @Override
    public String realmGet$episodeTitle() {
        return episodeTitle;
    }

    @Override
    public String realmGet$coverArtUrl() {
        return coverArtUrl;
    }

    @Override
    public String realmGet$feed() {
        return feed;
    }

    @Override
    public String realmGet$feedUrl() {
        return feedUrl;
    }

    @Override
    public String realmGet$fileUrl() {
        return fileUrl;
    }

    @Override
    public String realmGet$fileName() {
        return fileName;
    }

    @Override
    public String realmGet$mimeType() {
        return mimeType;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public long realmGet$publishedAt() {
        return publishedAt;
    }

    @Override
    public long realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public long realmGet$updatedAt() {
        return updatedAt;
    }

    @Override
    public long realmGet$soFar() {
        return soFar;
    }

    @Override
    public long realmGet$total() {
        return total;
    }

    @Override
    public boolean realmGet$isChecked() {
        return isChecked;
    }

    @Override
    public int realmGet$state() {
        return state;
    }

    @Override
    public int realmGet$downloadId() {
        return downloadId;
    }

    @Override
    public int realmGet$userPaused() {
        return userPaused;
    }

    /**
     * Each setter only assigns its own field. None of them touches updatedAt, so a caller that
     * wants that timestamp current must set it separately.
     */
    public void realmSet$id(String value) {
        id = value;
    }

    public void realmSet$podcastTitle(String value) {
        podcastTitle = value;
    }

    public void realmSet$episodeTitle(String value) {
        episodeTitle = value;
    }

    public void realmSet$coverArtUrl(String value) {
        coverArtUrl = value;
    }

    public void realmSet$feed(String value) {
        feed = value;
    }

    public void realmSet$feedUrl(String value) {
        feedUrl = value;
    }

    public void realmSet$fileUrl(String value) {
        fileUrl = value;
    }

    public void realmSet$fileName(String value) {
        fileName = value;
    }

    public void realmSet$mimeType(String value) {
        mimeType = value;
    }

    public void realmSet$type(int value) {
        type = value;
    }

    public void realmSet$publishedAt(long value) {
        publishedAt = value;
    }

    public void realmSet$createdAt(long value) {
        createdAt = value;
    }

    public void realmSet$updatedAt(long value) {
        updatedAt = value;
    }

    public void realmSet$soFar(long value) {
        soFar = value;
    }

    public void realmSet$total(long value) {
        total = value;
    }

    /**
     * The parameter shadows the field here, so the field is written through this.
     */
    public void realmSet$isChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public void realmSet$state(int value) {
        state = value;
    }

    public void realmSet$downloadId(int value) {
        downloadId = value;
    }

    public void realmSet$userPaused(int value) {
        userPaused = value;
    }
}
