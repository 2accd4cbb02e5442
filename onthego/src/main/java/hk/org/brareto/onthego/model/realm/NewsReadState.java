package hk.org.brareto.onthego.model.realm;

import unnamed.ManagedObjectProxy;
import unnamed.NewsReadStateAccessors;
import unnamed.StoredModel;

/**
 * Stored record of when the news item with this newsId was read.
 */
public class NewsReadState extends StoredModel implements NewsReadStateAccessors {

    public String newsId;
    public long timestamp;

    public NewsReadState() {
        // Lets a generated proxy subclass set up its state
        if (this instanceof ManagedObjectProxy) {
            ((ManagedObjectProxy) this).initProxyState();
        }
    }

    /**
     * Proxy setup runs first. The values then go through the realmSet$ methods rather than the
     * fields, so a subclass overriding those setters receives them.
     */
    public NewsReadState(String newsId, long timestamp) {
        if (this instanceof ManagedObjectProxy) {
            ((ManagedObjectProxy) this).initProxyState();
        }
        realmSet$newsId(newsId);
        realmSet$timestamp(timestamp);
    }

    @Override
    public String realmGet$newsId() {
        return newsId;
    }

    @Override
    public long realmGet$timestamp() {
        return timestamp;
    }

    public void realmSet$newsId(String value) {
        newsId = value;
    }

    public void realmSet$timestamp(long value) {
        timestamp = value;
    }
}
