/*
 * Gives SettingFragment a builder in the AndroidAnnotations form. build() creates the fragment and
 * attaches whatever arguments were collected through the inherited arg calls.
 */
package unnamed;

import org.androidannotations.api.builder.FragmentBuilder;

/**
 * Builds SettingFragment (the AndroidAnnotations fragment builder's shape).
 */
public final class SettingFragmentFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends FragmentBuilder<Builder, SettingFragment> {

        @Override
        public SettingFragment build() {
            SettingFragment fragment = new SettingFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
