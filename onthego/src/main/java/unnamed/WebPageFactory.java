/*
 * Collects WebPageFragment's arguments under that fragment's own ARG_ constants, so the keys
 * written here match the ones it reads. build() attaches them to a new fragment.
 */
package unnamed;

import org.androidannotations.api.builder.FragmentBuilder;

/**
 * Builds WebPageFragment with its drawer item id, title and url as arguments.
 */
public final class WebPageFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends FragmentBuilder<Builder, WebPageFragment> {

        /**
         * Set this one in every build: getNavigationId reads it with getInt, which gives 0 when
         * the key is absent.
         */
        public Builder navigationId(int navigationId) {
            return arg(WebPageFragment.ARG_NAVIGATION_ID, navigationId);
        }

        public Builder title(String title) {
            return arg(WebPageFragment.ARG_TITLE, title);
        }

        public Builder url(String url) {
            return arg(WebPageFragment.ARG_URL, url);
        }

        @Override
        public WebPageFragment build() {
            WebPageFragment fragment = new WebPageFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
