package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * The app's settings, in the shape of an AndroidAnnotations @SharedPref(APPLICATION_DEFAULT)
 * class: they live in the default shared preferences, where BaseActivity reads "appLanguage"
 * directly and BackgroundAudioService reads "playbackCellData".
 */
public final class AccountHolder extends SharedPreferencesHelper {

  public AccountHolder(Context context) {
    super(PreferenceManager.getDefaultSharedPreferences(context));
  }

  public LanguageOption edit() {
    return new LanguageOption(getSharedPreferences());
  }

  /** "zh" or "en". */
  public StringPrefField language() {
    return stringField("appLanguage", "zh");
  }

  /** True until a language is chosen on the splash screen and the tutorial is finished. */
  public BooleanPrefField firstLaunch() {
    return booleanField("firstLaunch", true);
  }

  /** Set from checkversion.xml; the defaults hold until the first check succeeds. */
  public IntPrefField newsShowLimit() {
    return intField("newsShowLimit", 20);
  }

  public IntPrefField podcastShowLimit() {
    return intField("podcastShowLimit", 30);
  }

  /** Whether podcasts may stream and download on metered (cellular) networks. */
  public BooleanPrefField useCellularData() {
    return booleanField("playbackCellData", false);
  }

  /** The message_id of the last special notification shown, per language. */
  public IntPrefField specialNotificationIdEn() {
    return intField("specialNotificationIdEn", 0);
  }

  public IntPrefField specialNotificationIdZh() {
    return intField("specialNotificationIdZh", 0);
  }

  /** Set once the legacy SQLite data has been copied into Realm. */
  public BooleanPrefField databaseMigration() {
    return booleanField("databaseMigration", false);
  }

  public BooleanPrefField podcastMigration() {
    return booleanField("podcastMigration", false);
  }

  /** The editor: changes are written together by apply(). */
  public static final class LanguageOption extends EditorHelper<LanguageOption> {

    LanguageOption(SharedPreferences sharedPreferences) {
      super(sharedPreferences);
    }

    public StringPrefEditorField<LanguageOption> language() {
      return stringField("appLanguage");
    }

    public BooleanPrefEditorField<LanguageOption> firstLaunch() {
      return booleanField("firstLaunch");
    }

    public IntPrefEditorField<LanguageOption> newsShowLimit() {
      return intField("newsShowLimit");
    }

    public IntPrefEditorField<LanguageOption> podcastShowLimit() {
      return intField("podcastShowLimit");
    }
  }
}
