/*
 * Realm record that a news item was read: newsId plus a timestamp. Both constructors call
 * realm$injectObjectContext when the instance is a RealmObjectProxy. The realmGet$ and realmSet$
 * accessors read and write the public fields directly.
 */
package hk.org.brareto.onthego.model.realm;

import io.realm.internal.RealmObjectProxy;
import io.realm.hk_org_brareto_onthego_model_realm_NewsReadStateRealmProxyInterface;
import io.realm.RealmObject;

public class NewsReadState extends RealmObject implements hk_org_brareto_onthego_model_realm_NewsReadStateRealmProxyInterface {

    public String newsId;
    public long timestamp;

    public NewsReadState() {
        // Lets a generated proxy subclass set up its state
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Values go through the realmSet$ methods rather than the fields, so a proxy subclass that
     * overrides those setters receives them.
     */
    public NewsReadState(String newsId, long timestamp) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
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
