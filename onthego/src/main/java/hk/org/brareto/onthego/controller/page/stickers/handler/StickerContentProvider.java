/*
 * Serves sticker packs to another app through a content provider. query builds MatrixCursor rows
 * of pack or sticker data from an in-memory pack list, and openAssetFile opens a pack's tray or
 * sticker file read-only from the app's private stickers directory. The list is a static field
 * that setStickerPackList replaces; if nothing set it, StickerPackHelper loads it on first use.
 * query and openAssetFile both resolve a pack by exact identifier through findPack. getType gives
 * a MIME type for each URI shape, and insert, delete and update are refused.
 */
package hk.org.brareto.onthego.controller.page.stickers.handler;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import unnamed.StickerPackHelper;

/**
 * Hands the sticker packs to WhatsApp through its sticker-pack provider contract: "metadata" lists
 * the packs, "metadata/{id}" one pack, "stickers/{id}" the stickers of a pack, and
 * "stickers_asset/{id}/{file}" opens the tray or a sticker file of that pack.
 */
public class StickerContentProvider extends ContentProvider {
  /**
   * UriMatcher only matches URIs whose authority equals this string, and getType builds its MIME
   * types from it.
   */
  public static final String AUTHORITY = "hk.brareto.fwRTHK01.controller.page.stickers.handler.stickercontentprovider";

  /**
   * Codes returned by MATCHER.match. NO_MATCH is none of them, so an unmatched URI ends in an
   * IllegalArgumentException.
   */
  private static final int METADATA = 1;
  private static final int METADATA_SINGLE_PACK = 2;
  private static final int STICKERS = 3;
  private static final int STICKERS_ASSET = 4;

  /**
   * MatrixCursor.addRow maps values to columns by position, so this order must follow the row
   * built in query. sticker_pack_icon receives the tray file name.
   */
  private static final String[] PACK_COLUMNS = {"sticker_pack_identifier", "sticker_pack_name",
      "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
      "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
      "sticker_pack_license_agreement_website"};
  /**
   * Filled per sticker with its file name, then an empty emoji string.
   */
  private static final String[] STICKER_COLUMNS = {"sticker_file_name", "sticker_emoji"};

  /**
   * Each "*" matches exactly one path segment. For example, stickers_asset/abc/tray.webp matches
   * STICKERS_ASSET, while metadata/abc/extra matches nothing.
   */
  private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    MATCHER.addURI(AUTHORITY, "metadata", METADATA);
    MATCHER.addURI(AUTHORITY, "metadata/*", METADATA_SINGLE_PACK);
    MATCHER.addURI(AUTHORITY, "stickers/*", STICKERS);
    MATCHER.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET);
  }

  /**
   * volatile, so a list set on one thread is seen by the binder threads that run query and
   * openAssetFile.
   */
  private static volatile List<StickerPack> stickerPackList;

  /**
   * Creates files/stickers in internal storage when it is missing. When it already exists, mkdirs
   * does nothing.
   */
  public static File getStickerDirectory(Context context) {
    File directory = new File(context.getFilesDir(), "stickers");
    directory.mkdirs();
    return directory;
  }

  /**
   * Replaces the whole list; the next query or file open uses it.
   */
  public static void setStickerPackList(List<StickerPack> packs) {
    stickerPackList = packs;
  }

  @Override
  public boolean onCreate() {
    // Nothing to prepare, because the pack list loads lazily on first use.
    return true;
  }

  /**
   * The packs the loading screen set, or after a restart of the app the pack it stored.
   */
  private List<StickerPack> getStickerPackList() {
    // The helper is consulted only while no list is held; once one is loaded or set, it is reused.
    if (stickerPackList == null) {
      stickerPackList = StickerPackHelper.loadPacks(getContext());
    }
    return stickerPackList;
  }

  /**
   * Linear scan returning the first pack with an equal identifier, or null. Callers turn null into
   * an empty cursor or a FileNotFoundException.
   */
  private StickerPack findPack(String identifier) {
    for (StickerPack pack : getStickerPackList()) {
      if (pack.getIdentifier().equals(identifier)) {
        return pack;
      }
    }
    return null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    int match = MATCHER.match(uri);
    // Both metadata forms share one row builder. METADATA adds every pack; for metadata/abc only
    // packs whose identifier equals "abc" are added, so an unknown id gives an empty cursor rather
    // than an error.
    if (match == METADATA || match == METADATA_SINGLE_PACK) {
      MatrixCursor cursor = new MatrixCursor(PACK_COLUMNS);
      for (StickerPack pack : getStickerPackList()) {
        if (match == METADATA || pack.getIdentifier().equals(uri.getLastPathSegment())) {
          cursor.addRow(new Object[]{pack.getIdentifier(), pack.getName(), pack.getPublisher(),
              pack.getTrayImageFile(), pack.getAndroidPlayStoreLink(), pack.getIosAppStoreLink(),
              pack.getPublisherWebsite(), pack.getPrivacyPolicyWebsite(), pack.getLicenseAgreementWebsite()});
        }
      }
      return cursor;
    }
    if (match == STICKERS) {
      MatrixCursor cursor = new MatrixCursor(STICKER_COLUMNS);
      // An unknown pack id leaves the cursor empty. Otherwise there is one row per sticker, in
      // list order.
      StickerPack pack = findPack(uri.getLastPathSegment());
      if (pack != null) {
        // the feed gives no emojis
        for (Sticker sticker : pack.getStickers()) {
          cursor.addRow(new Object[]{sticker.getImageFileName(), ""});
        }
      }
      return cursor;
    }
    throw new IllegalArgumentException("Unknown URI: " + uri);
  }

  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
    if (MATCHER.match(uri) != STICKERS_ASSET) {
      throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    // For stickers_asset/abc/1.webp the segments are ["stickers_asset", "abc", "1.webp"]. The
    // matcher guarantees three segments, so index 1 is the pack id and index 2 the file name.
    List<String> segments = uri.getPathSegments();
    StickerPack pack = findPack(segments.get(1));
    String fileName = segments.get(2);
    // only the files of the pack are served
    if (pack != null && (fileName.equals(pack.getTrayImageFile()) || isSticker(pack, fileName))) {
      // The file name is resolved inside the stickers directory.
      File file = new File(getStickerDirectory(getContext()), fileName);
      // Opened read-only whatever mode is asked. Offset 0 with UNKNOWN_LENGTH hands over the whole
      // file, and ParcelFileDescriptor.open throws FileNotFoundException if it is absent.
      return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
          0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }
    // Reached for an unknown pack, or for a name that is neither the pack's tray file nor one of
    // its stickers.
    throw new FileNotFoundException(uri.toString());
  }

  /**
   * Exact, case-sensitive comparison against each sticker's file name.
   */
  private static boolean isSticker(StickerPack pack, String fileName) {
    for (Sticker sticker : pack.getStickers()) {
      if (sticker.getImageFileName().equals(fileName)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getType(Uri uri) {
    // List shapes get a dir type and a single pack gets an item type, each built from AUTHORITY.
    switch (MATCHER.match(uri)) {
      case METADATA:
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".metadata";
      case METADATA_SINGLE_PACK:
        return "vnd.android.cursor.item/vnd." + AUTHORITY + ".metadata";
      case STICKERS:
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".stickers";
      case STICKERS_ASSET:
        // the loading screen writes the tray and the stickers as WebP
        return "image/webp";
      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // The provider is read-only; writes of any kind throw.
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Not supported");
  }
}
