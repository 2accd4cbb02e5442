/*
 * Gson model for a special notification: a numeric message id plus message, title, image and
 * channel-icon text, each bound to its JSON key. A missing message_id leaves messageId at 0.
 */
package hk.org.brareto.onthego.model;

import com.google.gson.annotations.SerializedName;

public class SpecialNotificationJson {

    @SerializedName("message_id")
    public int messageId;
    @SerializedName("message")
    public String message;
    @SerializedName("title")
    public String title;
    @SerializedName("image")
    public String image;
    @SerializedName("ch_icon")
    public String ch_icon;

    @Override
    public String toString() {
        return "SpecialNotificationJson{" +
            "messageId=" + messageId +
            ", message='" + message + '\'' +
            ", title='" + title + '\'' +
            ", title='" + image + '\'' +
            ", title='" + ch_icon + '\'' +
            '}';
    }
}
