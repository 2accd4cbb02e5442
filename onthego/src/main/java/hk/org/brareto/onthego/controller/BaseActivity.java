/*
 * Shared base for the app's screens that gives each subclass a SpiceManager, a Realm handle
 * and an AccountHolder slot. It also forces the app language and sets the entry shown in the
 * recents screen. The language is applied in attachBaseContext, before resources are used, by
 * reading the "appLanguage" default preference and overriding the configuration locale. onStart
 * starts the SpiceManager and onStop asks it to stop.
 */
package hk.org.brareto.onthego.controller;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import hk.org.brareto.onthego.controller.network.service.AppApiSpiceService;
import hk.brareto.fwRTHK01.R;

import java.util.Locale;

import unnamed.AccountHolder;
import io.realm.Realm;
import com.octo.android.robospice.SpiceManager;

/**
 * Base activity holding the preferences, the Realm instance and the SpiceManager.
 */
public abstract class BaseActivity extends AppCompatActivity {

  public SpiceManager spiceManager = new SpiceManager(AppApiSpiceService.class);
  public Realm realm = Realm.getDefaultInstance();
  /**
   * Not assigned in this class; getPreferences returns whatever a subclass stores here, and null
   * until then.
   */
  public AccountHolder preferences;

  @Override
  public void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Below API 17 nothing is overridden and the system locale is kept.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      // Copies the base configuration so that only the locale changes and density, orientation and
      // the rest are kept.
      Configuration configuration = new Configuration(base.getResources().getConfiguration());

      // A missing preference defaults to "zh". Any stored value other than "en" falls through to
      // Chinese and is written back normalized, so "fr" is saved as "zh".
      String language = PreferenceManager.getDefaultSharedPreferences(base)
          .getString("appLanguage", "zh");
      switch (language) {
        case "en":
          configuration.locale = Locale.ENGLISH;
          PreferenceManager.getDefaultSharedPreferences(base)
              .edit().putString("appLanguage", "en").apply();
          break;
        default:
          configuration.locale = Locale.CHINESE;
          PreferenceManager.getDefaultSharedPreferences(base)
              .edit().putString("appLanguage", "zh").apply();
      }

      // applyOverrideConfiguration has to run before the activity first uses its resources, which
      // is why this happens here and not in onCreate.
      applyOverrideConfiguration(configuration);
    }
  }

  public AccountHolder getPreferences() {
    return preferences;
  }

  public Realm getRealm() {
    return realm;
  }

  /**
   * Get current SpiceManager.
   *
   * @return SpiceManager
   */
  public SpiceManager getSpiceManager() {
    return spiceManager;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.img_splash_logo);
      ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(
          getString(R.string.app_name),
          icon,
          ContextCompat.getColor(BaseActivity.this, R.color.colorPrimary)
      );
      setTaskDescription(taskDesc);
      // The bitmap is recycled right after setTaskDescription returns.
      icon.recycle();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    spiceManager.start(BaseActivity.this);
  }

  @Override
  public void onStop() {
    // The stop request comes before the superclass teardown, mirroring start, which comes after
    // super.onStart.
    spiceManager.shouldStop();
    super.onStop();
  }
}
