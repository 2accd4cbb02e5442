package unnamed;

import android.content.Context;
import android.text.TextUtils;

import hk.org.brareto.onthego.model.RadioLiveXml;
import hk.brareto.fwRTHK01.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Live radio helpers: channel names, and the stream URLs of a channel tried one after another.
 */
public class StreamHelper {

  /** The channel's name in the app's language; an unknown channel keeps its id. */
  public static String channelName(Context context, String channelId) {
    switch (channelId) {
      case "radio1":
        return context.getString(R.string.radio_live__channel_radio1);
      case "radio2":
        return context.getString(R.string.radio_live__channel_radio2);
      case "radio3":
        return context.getString(R.string.radio_live__channel_radio3);
      case "radio4":
        return context.getString(R.string.radio_live__channel_radio4);
      case "radio5":
        return context.getString(R.string.radio_live__channel_radio5);
      case "pth":
        return context.getString(R.string.radio_live__channel_pth);
      default:
        return channelId;
    }
  }

  /** Adds every stream URL of the items, in order, each once. */
  public static void fillStreamUrls(List<RadioLiveXml.Item> items, ArrayList<String> urls) {
    for (RadioLiveXml.Item item : items) {
      for (String stream : item.streams) {
        if (!TextUtils.isEmpty(stream) && !urls.contains(stream.trim())) {
          urls.add(stream.trim());
        }
      }
    }
  }

  /** Takes the next URL to try off the list; throws when none is left. */
  public static String firstUrl(List<String> urls) {
    return urls.remove(0);
  }

  /** The {channel} part of the channel's stream list URL (ApiInterface.radioLive). */
  public static String channelUrl(String channel) {
    return channel.trim().toLowerCase(Locale.US);
  }
}
