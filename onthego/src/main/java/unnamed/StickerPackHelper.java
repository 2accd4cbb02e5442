package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import hk.org.brareto.onthego.controller.page.stickers.handler.StickerPack;

/**
 * Asks the WhatsApp apps whether a pack is added, and keeps the last pack handed to them so that
 * StickerContentProvider can still serve it after the app has been restarted.
 */
public class StickerPackHelper {
  private static final String PREFERENCES_NAME = "sticker_packs";
  private static final String KEY_PACK = "pack";

  /**
   * True when a WhatsApp app is installed and every installed one has the pack. A WhatsApp
   * provider may answer with an IllegalStateException.
   */
  public static boolean isWhitelisted(Context context, StickerPack stickerPack) {
    PackageManager packageManager = context.getPackageManager();
    if (!WhatsAppCheck.isWhatsAppInstalled(packageManager) && !WhatsAppCheck.isWhatsAppBusinessInstalled(packageManager)) {
      return false;
    }
    return WhatsAppCheck.isWhitelistedInWhatsApp(context, stickerPack.getIdentifier())
        && WhatsAppCheck.isWhitelistedInWhatsAppBusiness(context, stickerPack.getIdentifier());
  }

  public static void storePack(Context context, StickerPack stickerPack) {
    preferences(context).edit().putString(KEY_PACK, new Gson().toJson(stickerPack)).apply();
  }

  public static List<StickerPack> loadPacks(Context context) {
    List<StickerPack> packs = new ArrayList<>();
    String json = preferences(context).getString(KEY_PACK, null);
    if (json != null) {
      packs.add(new Gson().fromJson(json, StickerPack.class));
    }
    return packs;
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }
}
