package hk.org.brareto.onthego.model;

import unnamed.JsonName;

/**
 * The message id is an int, so a missing value reads as 0.
 */
public class SpecialNotificationJson {

    @JsonName("message_id")
    public int messageId;
    @JsonName("message")
    public String message;
    @JsonName("title")
    public String title;
    @JsonName("image")
    public String image;
    @JsonName("ch_icon")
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
