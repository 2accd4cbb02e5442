/*
 * Creates AppStoreFragment instances through a builder: builder() starts one, and build() hands
 * the arguments the FragmentBuilder base has gathered to a fresh fragment before returning it.
 */
package unnamed;

import org.androidannotations.api.builder.FragmentBuilder;

/**
 * Builds AppStoreFragment (the AndroidAnnotations fragment builder's shape).
 */
public final class AppStoreFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends FragmentBuilder<Builder, AppStoreFragment> {

        @Override
        public AppStoreFragment build() {
            AppStoreFragment fragment = new AppStoreFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
