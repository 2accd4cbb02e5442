/*
 * Splash screen that either sends the user on to the main screen or offers a language choice. init
 * runs once views are bound. While the stored first-launch flag is true (no language chosen yet),
 * it hides the logo and shows the language picker; otherwise it starts MainActivity_ and
 * finishes. Picking a language sets the locale, applies the matching stored language option and
 * runs a launcher, then opens the tutorial at page 0 and closes the splash.
 */
package hk.org.brareto.onthego.controller.page.init;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.org.brareto.onthego.controller.OnTheGoApplication;
import hk.org.brareto.onthego.controller.page.main.MainActivity_;
import hk.org.brareto.onthego.controller.page.tutorial.TutorialActivity_;

import java.util.Locale;

import unnamed.DefaultLauncher;
import unnamed.HuaweiLauncher;

public class SplashActivity extends BaseActivity {

    public ViewGroup langPicker;
    public ImageView splashLogo;

    public void chooseChinese() {
        setLanguage("zh");
        TutorialActivity_.builder(this).navTo(0).start();
        finish();
    }

    public void chooseEnglish() {
        setLanguage("en");
        TutorialActivity_.builder(this).navTo(0).start();
        finish();
    }

    public void init() {
        if (preferences.firstLaunch().get().booleanValue()) {
            splashLogo.setVisibility(View.GONE);
            langPicker.setVisibility(View.VISIBLE);
        } else {
            MainActivity_.intentBuilder(this).start();
            finish();
        }
    }

    public final void setLanguage(String lang) {
        Resources res = getApplicationContext().getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration config = res.getConfiguration();
        // Only "zh" selects Chinese; "en" and any other string, for example "fr", fall through to
        // English.
        switch (lang) {
            case "zh":
                config.locale = Locale.CHINESE;
                preferences.edit().language().put("zh").apply();
                break;
            case "en":
            default:
                config.locale = Locale.ENGLISH;
                preferences.edit().language().put("en").apply();
                break;
        }

        // The locale change goes to the application context's Resources, not this activity's own,
        // and happens before either launcher runs.
        res.updateConfiguration(config, dm);
        // Exactly one launcher pair runs, chosen by OnTheGoApplication.isHuaweiAvailable, and
        // prepare is always called before launch.
        if (OnTheGoApplication.isHuaweiAvailable(this)) {
            HuaweiLauncher.prepare(this);
            HuaweiLauncher.launch(this);
        } else {
            DefaultLauncher.prepare(this);
            DefaultLauncher.launch(this);
        }
    }
}
