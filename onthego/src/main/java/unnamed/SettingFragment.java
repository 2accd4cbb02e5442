package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import hk.brareto.fwRTHK01.R;
import hk.org.brareto.onthego.controller.page.main.MainActivity;
import hk.org.brareto.onthego.controller.page.main.MainActivity_;
import hk.org.brareto.onthego.controller.page.tutorial.TutorialActivity_;

/**
 * The settings page: a preference screen (language, cellular data, font size, tutorial) held in
 * this drawer page. The preferences live in the default SharedPreferences.
 */
public class SettingFragment extends ContentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.setting_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.setting_container, new Preferences())
                    .commit();
        }
    }

    @Override
    public int getNavigationId() {
        return R.id.setting;
    }

    public static class Preferences extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.setting_preferences, rootKey);

            findPreference("appLanguage").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MainActivity activity = (MainActivity) getActivity();
                    if (!newValue.equals(activity.getPreferences().language().get())) {
                        // switchLanguage flips between the two languages and saves the choice;
                        // Main is then rebuilt in the new language and reopens this page.
                        activity.switchLanguage();
                        MainActivity_.intentBuilder(activity).withPage(R.id.setting).start();
                        activity.finish();
                    }
                    return false;
                }
            });

            findPreference("tutorial").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // navTo 1: the tutorial only closes at its end, back to this page.
                    TutorialActivity_.builder(getActivity()).navTo(1).start();
                    return true;
                }
            });
        }
    }
}
