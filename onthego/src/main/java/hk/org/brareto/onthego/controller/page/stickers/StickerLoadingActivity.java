/*
 * Loads a sticker pack from the JSON address given in the launching intent's "sticker_api" query
 * parameter, downloads and shrinks its images, stores the pack and asks WhatsApp to add it.
 * StickerApiTask fetches the JSON in the background, and its onPostExecute hands the text to
 * parseStickerPackJson, which builds the StickerPack and starts a download thread for each
 * accepted image. Each thread writes a temp file, copies or recompresses it into the sticker
 * directory, and posts the result to the main thread. There handleDownloadedImage gathers files
 * until the tray image and every counted sticker have arrived, then launches WhatsApp. The
 * cancelled flag and reset() are shared by all these paths, so results arriving after onStop or
 * after an error are dropped.
 */
package hk.org.brareto.onthego.controller.page.stickers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.animated.webp.WebPImage;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.org.brareto.onthego.controller.page.stickers.handler.StickerContentProvider;
import hk.org.brareto.onthego.controller.page.stickers.handler.StickerPack;
import hk.brareto.fwRTHK01.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import id.zelory.compressor.Compressor;
import okhttp3.OkHttpClient;
import unnamed.StickerBuilder;
import okhttp3.Request;
import unnamed.StickerPackHelper;
import unnamed.WhatsAppCheck;
import okhttp3.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class StickerLoadingActivity extends BaseActivity {
  public static final String TAG = StickerLoadingActivity.class.getSimpleName();
  public TextView statusText;
  /**
   * Kept so reset() can cancel the JSON fetch while it is still running.
   */
  public StickerApiTask apiTask;

  public String trayImageUrl;
  /**
   * imageUrls and stickerFileNames get one entry for each sticker download that downloadImage
   * accepted; the size of stickerFileNames is the count handleDownloadedImage waits for.
   */
  public final List<String> imageUrls = new ArrayList<>();
  public final List<String> stickerFileNames = new ArrayList<>();
  
  /**
   * Holds only the most recently started download thread, because each downloadImage call
   * overwrites it.
   */
  public Thread downloadThread;

  public StickerPack stickerPack;
  public File trayImageFile;
  /**
   * Finished sticker files, in the order their downloads completed rather than the JSON order.
   */
  public final List<File> imageFiles = new ArrayList<>();
  /**
   * Set by reset() and cleared by startLoading; main-thread download callbacks check it before
   * touching any state.
   */
  public boolean cancelled = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sticker_loading);

    statusText = findViewById(R.id.status_desc_text);

    // The data URI of the intent carries the API address as a query parameter.
    Uri intentData = getIntent().getData();
    Log.i("Sticker API", intentData.toString());

    startLoading(intentData);
  }
  
  @Override
  public void onStop() {
    reset();
    super.onStop();
  }

  /**
   * reset() runs first to stop any earlier task and threads and to empty the lists. cancelled is
   * cleared only afterwards because reset() sets it. A missing parameter makes trim() throw, and
   * the catch turns that into the error dialog.
   */
  public final void startLoading(Uri intentData) {
    reset();
    cancelled = false;

    try {
      showStatus(getString(R.string.stickers_processing));
      String apiUrl = intentData.getQueryParameter("sticker_api").trim();

      apiTask = new StickerApiTask();
      apiTask.execute(apiUrl);
      
    } catch (Exception e) {
      e.printStackTrace();
      showErrorDialog(getString(R.string.stickers_common_error), getString(R.string.stickers_failed_to_process));
    }
  }

  /**
   * Setting cancelled first makes any download result already posted to the main thread return
   * early.
   */
  public final void reset() {
    cancelled = true;
    
    if (apiTask != null && !apiTask.isCancelled()) {
      apiTask.cancel(true);
    }
    stickerPack = null;
    trayImageFile = null;
    // Interrupted like the API task, not waited for on the main thread; its result is dropped.
    if (downloadThread != null) {
      downloadThread.interrupt();
    }
    imageUrls.clear();
    imageFiles.clear();
    stickerFileNames.clear();
  }

  /**
   * Returns the final file name at once while the download runs on its own thread, or null for an
   * unknown type or an unusable name. Example: ".../abc.webp" as "tray_img" becomes
   * "abc.webp-tray" with a 96 px limit and, further on, a 50 KB (50,000 byte) limit.
   */
  public final String downloadImage(final String url, final  String type) {
    String imgFileName = Uri.parse(url).getLastPathSegment();
    final String storagePath = StickerContentProvider.getStickerDirectory(this).getAbsolutePath();
    int imageSize = 0;
    
    switch (type) {
      case "tray_img":
        imgFileName = imgFileName + "-tray";
        imageSize = 96;
        break;
      case "sticker_img":
        imageSize = 512;
        break;
      default:
        return null;
    }

    // Rejects names such as "..", which would resolve outside the sticker directory. A null last
    // segment skips this check.
    if (imgFileName != null && !isDirectChild(storagePath, imgFileName)) {
      Log.e(TAG, "Invalid sticker image file name.");
      return null;
    }

    // The raw download goes to the app's external pictures directory; only the processed copy is
    // written to the sticker directory.
    String tmpFileName = "tmp-" + imgFileName;
    final File targetFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), tmpFileName);

    final int dimen = imageSize;
    final String outputFileName = imgFileName;
    downloadThread = new Thread() {
      @Override
      public void run() {

        try {
          OkHttpClient.Builder builder = new OkHttpClient.Builder();
          builder.connectTimeout(30, TimeUnit.SECONDS);
          builder.readTimeout(30, TimeUnit.SECONDS);
          OkHttpClient client = builder.build();
          Request.Builder requestBuilder = new Request.Builder();
          requestBuilder.url(url);
          Response resp = client.newCall(requestBuilder.build()).execute();
          // A non-2xx status or a missing body counts as a failure, reported as a null file.
          if (resp.code() < 200 || resp.code() >= 300 || resp.body() == null) {
            notifyImageDownloaded(null, type);
            return;
          }
          InputStream inputStream = resp.body().byteStream();
          FileOutputStream outputStream = new FileOutputStream(targetFile);
          int maxSizeKb = 0;
          byte[] buf = new byte[8 * 1024];
          // read returns -1 at end of stream, which ends the copy loop.
          int len = inputStream.read(buf, 0, buf.length);
          while (len >= 0) {
            outputStream.write(buf, 0, len);
            len = inputStream.read(buf);
          }
          
          switch (type) {
            case "tray_img":
              maxSizeKb = 50;
              break;
            case "sticker_img":
              maxSizeKb = 100;
              break;
            default:
              this.join();
          }

          // Example: a sticker's 100 KB limit becomes 100,000 bytes. An animated WebP passes true,
          // so compressImageFile may keep its original bytes.
          final File sticker = compressImageFile(targetFile, outputFileName, storagePath, dimen, dimen, maxSizeKb * 1000, isAnimatedSticker(targetFile));

          notifyImageDownloaded(sticker, type);
          
        } catch (IOException | InterruptedException | RuntimeException e) {
          e.printStackTrace();
          notifyImageDownloaded(null, type);
        }
        
      }
    };

    downloadThread.start();
    
    return imgFileName;
  }


  /**
   * Canonical paths resolve ".." and symbolic links, so the result is true only when the resolved
   * file's parent is exactly the base directory.
   */
  private static boolean isDirectChild(String dirPath, String fileName) {
    try {
      File base = new File(dirPath).getCanonicalFile();
      File target = new File(base, fileName).getCanonicalFile();
      return base.equals(target.getParentFile());
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Posting to the main looper keeps every change to the fields and lists on one thread, so no
   * locking is needed.
   */
  public final void notifyImageDownloaded(final File downloadedFile, final String type) {
    Handler handler = new Handler(getMainLooper());

    handler.post(() -> handleDownloadedImage(downloadedFile, type));

  }

  private void handleDownloadedImage(final File downloadedFile, final String type) {
    // clear ref
    downloadThread = null;

    if (cancelled) {
      return;
    }

    // The first failed image resets everything; later results then hit the cancelled check and are
    // ignored.
    if (downloadedFile == null) {
      reset();
      showErrorDialog(getString(R.string.stickers_common_error), getString(R.string.stickers_failed_to_process));
      return;
    }

    switch(type) {
      case "tray_img":
        trayImageFile = downloadedFile;
        break;
      case "sticker_img":
        imageFiles.add(downloadedFile);
        break;
      default:
    }

    // Example: with 3 stickers counted, this fires once the tray and the third sticker have both
    // arrived, in either order. With zero stickers it fires when the tray arrives. The count is
    // final by then, because these posted callbacks cannot run until parseStickerPackJson has
    // returned on the main thread.
    if (trayImageFile != null && imageFiles.size() == stickerFileNames.size()) {
      try {
        stickerPack.setTrayImageFile(trayImageFile);
        stickerPack.setStickers(StickerBuilder.fromFiles(imageFiles));
        boolean hasWhiteList = false;

        // A failed whitelist check is logged, and the pack is then treated as not whitelisted.
        try {
          hasWhiteList = StickerPackHelper.isWhitelisted(this, stickerPack);
        } catch (IllegalStateException e) { // just a message, do not break the flow
          Log.w(TAG, "onDownloadImageCompleted: ", e);
        }


        stickerPack.setIsWhitelisted(hasWhiteList);

        List<StickerPack> tmpStickerPackList = new ArrayList<>();
        tmpStickerPackList.add(stickerPack);

        StickerPackHelper.storePack(this, stickerPack);
        // The content provider's list is replaced with this single pack.
        StickerContentProvider.setStickerPackList(tmpStickerPackList);

        // If neither app has the pack, a chooser is shown; if only one is missing it, that package
        // is targeted directly; if both have it, an error is shown. If neither app is installed,
        // the user is asked to update WhatsApp.
        if (WhatsAppCheck.isWhatsAppInstalled(getPackageManager()) || WhatsAppCheck.isWhatsAppBusinessInstalled(getPackageManager())) {
          boolean inAllowList = WhatsAppCheck.isWhitelistedInWhatsApp(this, stickerPack.getIdentifier());
          boolean inBusinessAllowList = WhatsAppCheck.isWhitelistedInWhatsAppBusiness(this, stickerPack.getIdentifier());
          if (!inAllowList && !inBusinessAllowList) {
            launchWhatsAppAddPack(stickerPack.getIdentifier(), stickerPack.getName());

          } else if (!inAllowList) {

            launchWhatsAppPackage(stickerPack.getIdentifier(), stickerPack.getName(), "com.whatsapp");

          } else if (!inBusinessAllowList) {

            launchWhatsAppPackage(stickerPack.getIdentifier(), stickerPack.getName(), "com.whatsapp.w4b");

          } else {
            showErrorDialog(getString(R.string.stickers_common_error), getString(R.string.stickers_add_pack_fail_sticker_pack_whitelisted));
          }

        } else {
          showErrorDialog(getString(R.string.stickers_common_error), getString(R.string.stickers_add_pack_fail_prompt_update_whatsapp));
        }

      } catch (Exception e) {
        e.printStackTrace();
        showErrorDialog(getString(R.string.stickers_common_error), getString(R.string.stickers_failed_to_process));
      }
    }
  }

  /**
   * Any missing field or non-object entry throws, and the outer catch shows the error dialog. Only
   * the first entry of "sticker_packs" is used.
   */
  public final void parseStickerPackJson(final String text) {
    try {
      final JsonParser jsonParser = new JsonParser();
      JsonObject rootObject = jsonParser.parse(text).getAsJsonObject();
      String iosAppStoreLink = rootObject.get("ios_app_store_link").getAsString();
      String androidPlayStoreLink = rootObject.get("android_play_store_link").getAsString();
      String imgBaseUrl = rootObject.get("img_base_url").getAsString();
      JsonArray stickerPackArray = rootObject.get("sticker_packs").getAsJsonArray();
      JsonObject packObject = stickerPackArray.get(0).getAsJsonObject();
      String identifier = packObject.get("identifier").getAsString();
      String name = packObject.get("name").getAsString();
      String publisher = packObject.get("publisher").getAsString();
      String publisherWebsite = packObject.get("publisher_website").getAsString();
      String privacyPolicyWebsite = packObject.get("privacy_policy_website").getAsString();
      String licenseAgreementWebsite = packObject.get("license_agreement_website").getAsString();

      stickerPack = new StickerPack(
          identifier,
          name,
          publisher,
          "");

      stickerPack.setIosAppStoreLink(iosAppStoreLink);
      stickerPack.setAndroidPlayStoreLink(androidPlayStoreLink);
      stickerPack.setPublisherWebsite(publisherWebsite);
      stickerPack.setPrivacyPolicyWebsite(privacyPolicyWebsite);
      stickerPack.setLicenseAgreementWebsite(licenseAgreementWebsite);

      String trayImgFileName = packObject.get("tray_image_file").getAsString();

      // URLs are joined by plain concatenation, so img_base_url must carry its own trailing
      // separator.
      trayImageUrl = imgBaseUrl + trayImgFileName;

      trayImageFile = null;
      downloadImage(trayImageUrl, "tray_img");

      // Clearing after the tray download has started is harmless, because no download result can
      // be handled until this method returns.
      imageUrls.clear();
      imageFiles.clear();
      stickerFileNames.clear();

      JsonArray stickerArray = packObject.get("stickers").getAsJsonArray();
      for (int i = 0; i < stickerArray.size(); i++) {
        try {
          JsonObject sticker = stickerArray.get(i).getAsJsonObject();
          String imageUrl = imgBaseUrl + sticker.get("image_file").getAsString();

          String downloadedFileName = downloadImage(imageUrl, "sticker_img");
          // Rejected names are not counted, so they do not hold up the completion check.
          if (downloadedFileName != null) {
            imageUrls.add(imageUrl);
            stickerFileNames.add(downloadedFileName);
          }
        } catch (Exception e) {
          e.printStackTrace();
          Log.e(TAG, "Failed to get sticker's image URL.");
        }
      }

      // The count shown is the number of sticker downloads started, not the number finished.
      showStatus(String.format(
          getString(R.string.stickers_downloading_images_count),
          imageUrls.size()
      ));

    } catch (Exception e) {
      e.printStackTrace();
      showErrorDialog(getString(R.string.stickers_common_error), getString(R.string.stickers_failed_to_process));
    }
  }

  /**
   * Animated images under 500,000 bytes are copied byte for byte. All others are re-encoded as
   * WebP within the size bounds, starting at quality 100 and dropping by 5 each pass until the
   * file is strictly under maxBytes. Example: 120,000 bytes at quality 100 against a 100,000 limit
   * leads to a retry at 95. At most 21 passes run, from 100 down to 0, before
   * IllegalStateException is thrown.
   */
  public final File compressImageFile (File srcFile, final String outputFileName, final String storagePath, int maxWidth, int maxHeight, long maxBytes, boolean keepOriginalFormat) throws IOException {
    if (!srcFile.exists()) {
      throw new FileNotFoundException("could not find " + srcFile.getAbsolutePath());
    }
    File dstFile;

    if (keepOriginalFormat && srcFile.length() < 500_000) {
      dstFile = new File(storagePath, outputFileName);
      try(InputStream inputStream = new FileInputStream(srcFile);
          OutputStream outputStream = new FileOutputStream(dstFile);) {
        int length;
        //copy the file content in bytes
        byte[] buffer = new byte[1024];

        while ((length = inputStream.read(buffer)) > 0){
          outputStream.write(buffer, 0, length);
        }
      }
    } else {
      long currentSize;
      int quality = 100;
      while(true) {
        // A new Compressor on each pass writes to the same output name, so each attempt overwrites
        // the previous file.
        Compressor compressor = new Compressor(this);
        compressor.setQuality(quality);
        compressor.setMaxHeight(maxHeight);
        compressor.setMaxWidth(maxWidth);
        compressor.setDestinationDirectoryPath(storagePath);
        compressor.setCompressFormat(Bitmap.CompressFormat.WEBP);

        dstFile = compressor.compressToFile(srcFile, outputFileName);
        currentSize = dstFile.length();
        Log.i(TAG, "Current Quality: " + quality + ", Current Size: " + currentSize);
        quality -= 5;

        if (quality < 0) {
          throw new IllegalStateException("The bitmap can't be further compress to meet the expected byte size.");
        }
        if (currentSize < maxBytes) {
          break;
        }
      }
    }


    return dstFile;
  }

  /**
   * Only names ending in ".webp" are decoded. The animated WebP decoder reports the frame count,
   * and more than one frame means animated.
   */
  public final boolean isAnimatedSticker (File imageFile) throws IOException {
    String filename = imageFile.getName().substring(Math.max(0, imageFile.getName().lastIndexOf(".")));

    if (!filename.equals(".webp")) {
      return false;
    }
    boolean result = false;
    // The whole file is buffered in memory, sized by its length cast to int.
    byte[] bytes = new byte[(int) imageFile.length()];

    try {
      FileInputStream fis = new FileInputStream(imageFile);
      BufferedInputStream buf = new BufferedInputStream(fis);
      buf.read(bytes, 0, bytes.length);
      buf.close();
    } catch (Exception e) {
      throw new IOException("Failed to fetch sticker asset", e);
    }

    try {
      WebPImage webPImage = WebPImage.createFromByteArray(bytes);
      if (webPImage.getFrameCount() > 1) {
        result = true;
      }
    } catch (IllegalArgumentException e) {
      // An undecodable WebP surfaces as a RuntimeException, which the download thread's catch
      // turns into a failure.
      throw new IllegalStateException("Error parsing webp image " + imageFile.getAbsolutePath(), e);
    }

    return result;
  }

  /**
   * The chooser lets the user pick which installed WhatsApp app receives the pack.
   */
  public final void launchWhatsAppAddPack (String packIdentifier, String stickerPackName) {
    final Intent intent = createAddPackIntent(packIdentifier, stickerPackName);
    try {
      showStatus(getString(R.string.stickers_sending_to_whatsapp));
      startActivityForResult(Intent.createChooser(intent, getString(R.string.stickers_add_to_whatsapp)), 200, null);
    } catch (ActivityNotFoundException e) {
      Log.e(TAG, "launchIntentToAddPackToChooser: ", e );
      showErrorDialog(getString(R.string.stickers_common_error), getString(R.string.stickers_add_pack_fail_prompt_update_whatsapp));
    }
  }

  public final void launchWhatsAppPackage (String packIdentifier, String stickerPackName, String whatsappPackage) {
    final Intent intent = createAddPackIntent(packIdentifier, stickerPackName);
    intent.setPackage(whatsappPackage);
    try {
      showStatus(getString(R.string.stickers_sending_to_whatsapp));
      startActivityForResult(intent, 200, null);
    } catch (ActivityNotFoundException e) {
      Log.e(TAG, "launchIntentToAddPackToSpecificPackage: ", e);
      showErrorDialog(getString(R.string.stickers_common_error), getString(R.string.stickers_add_pack_fail_prompt_update_whatsapp));
    }
  }

  @NonNull
  public final Intent createAddPackIntent(String packIdentifier, String stickerPackName) {
    final Intent intent = new Intent();
    intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
    intent.putExtra("sticker_pack_id", packIdentifier);
    intent.putExtra("sticker_pack_authority", "hk.brareto.fwRTHK01.controller.page.stickers.handler.stickercontentprovider");
    intent.putExtra("sticker_pack_name", stickerPackName);
    return intent;
  }

  @Override
  public void onActivityResult (int requestCode, int resultCode, @Nullable Intent data){
    super.onActivityResult(requestCode, resultCode, data);
    // 200 is the request code used by both launch methods.
    if (requestCode == 200) {
      if (resultCode == RESULT_OK) {
        finish();
      } else if (resultCode == RESULT_CANCELED) {
        // A cancel carrying "validation_error" shows an error, and a cancel flagged
        // "user_cancelled" closes the activity. Any other cancel that carries data leaves the
        // screen as it is.
        if(data != null) {
          String validationError = data.getStringExtra("validation_error");
          Boolean userCancelled = data.getBooleanExtra("user_cancelled", false);
          if (validationError != null) {
            showErrorDialog(getString(R.string.stickers_common_error), getString(R.string.stickers_add_pack_fail_prompt_general_error));
            Log.e(TAG, "Validation failed:" + validationError);
          } else if (userCancelled) {
            finish(); // simply finish the activity
          }
        } else {
          showErrorDialog(getString(R.string.stickers_common_error), getString(R.string.stickers_add_pack_fail_prompt_general_error));
        }
      }
    }
  }

  /**
   * Posts to the main looper so status can be set from background threads.
   */
  public final void showStatus (final String text) {
    new Handler(Looper.getMainLooper()).post(() -> setStatusText(text));
  }
  
  /**
   * The dialog cannot be dismissed without OK, which finishes the activity. reset() runs after it
   * is shown to stop any remaining downloads.
   */
  public final void showErrorDialog (final String title, final String message) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
  
        new AlertDialog.Builder(StickerLoadingActivity.this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.common__ok, (DialogInterface dialog, int which) -> finish())
            .show();
        
        reset();
      }
    });
  }
  
  private void setStatusText (String text) {
    if (statusText != null) {
      statusText.setText(text);
    }
  }

  /**
   * Fetches the response body as text, with each line followed by a newline. Returns null when an
   * IOException occurs.
   */
  public class StickerApiTask extends AsyncTask<String, String, String> {

    @Override
    public void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    public String doInBackground(String... links) {
      BufferedReader reader = null;
      HttpURLConnection connection = null;

      try {
        URL url = new URL(links[0]);
        connection = (HttpURLConnection) url.openConnection();
        connection.connect();

        InputStream stream = connection.getInputStream();

        reader = new BufferedReader(new InputStreamReader(stream));

        StringBuilder buffer = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
          buffer.append(line).append("\n");
        }

        //response data
        return buffer.toString();

      } catch (IOException e) {
        e.printStackTrace();
        // showErrorDialog posts to the main thread, so it can be called from this background
        // method.
        showErrorDialog(getString(R.string.stickers_common_error), getString(R.string.stickers_failed_to_process));
      } finally {

        if (connection != null) {
          connection.disconnect();
        }

        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
            e.printStackTrace();
            showErrorDialog(getString(R.string.stickers_common_error), getString(R.string.stickers_failed_to_process));
          }
        }

      }
      return null;
    }

    @Override
    public void onPostExecute(String result) {
      super.onPostExecute(result);
      parseStickerPackJson(result);
    }
  }
}
