package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import hk.org.brareto.onthego.controller.page.stickers.handler.StickerContentProvider;

/**
 * Whether the WhatsApp apps (consumer and Business) are installed, and whether a sticker pack of
 * this app is already added to one: each app answers on its provider
 * "{package}.provider.sticker_whitelist_check", path "is_whitelisted" with the query parameters
 * "authority" and "identifier", in the column "result" (1 when added).
 */
public class WhatsAppCheck {
  private static final String WHATSAPP_PACKAGE = "com.whatsapp";
  private static final String WHATSAPP_BUSINESS_PACKAGE = "com.whatsapp.w4b";

  public static boolean isWhatsAppInstalled(PackageManager packageManager) {
    return isInstalled(WHATSAPP_PACKAGE, packageManager);
  }

  public static boolean isWhatsAppBusinessInstalled(PackageManager packageManager) {
    return isInstalled(WHATSAPP_BUSINESS_PACKAGE, packageManager);
  }

  public static boolean isWhitelistedInWhatsApp(Context context, String identifier) {
    return isWhitelisted(context, WHATSAPP_PACKAGE, identifier);
  }

  public static boolean isWhitelistedInWhatsAppBusiness(Context context, String identifier) {
    return isWhitelisted(context, WHATSAPP_BUSINESS_PACKAGE, identifier);
  }

  /**
   * An app that is not installed needs nothing added, so it counts as having the pack; one whose
   * provider is missing (an old version) does not.
   */
  private static boolean isWhitelisted(Context context, String whatsAppPackage, String identifier) {
    if (!isInstalled(whatsAppPackage, context.getPackageManager())) {
      return true;
    }
    Uri uri = new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(whatsAppPackage + ".provider.sticker_whitelist_check")
        .appendPath("is_whitelisted")
        .appendQueryParameter("authority", StickerContentProvider.AUTHORITY)
        .appendQueryParameter("identifier", identifier)
        .build();
    try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
      return cursor != null && cursor.moveToFirst()
          && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
    }
  }

  private static boolean isInstalled(String packageName, PackageManager packageManager) {
    try {
      packageManager.getApplicationInfo(packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
