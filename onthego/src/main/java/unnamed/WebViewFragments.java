/*
 * Builds a WebViewFragment through a fluent builder: setType, setTitle and setUrl each put one
 * value under the fragment's matching ARG_ key through FragmentBuilder.arg, and build creates the
 * fragment and hands it the collected arguments.
 */
package unnamed;

import org.androidannotations.api.builder.FragmentBuilder;

/**
 * Builds WebViewFragment with its type, title and url as arguments.
 */
public final class WebViewFragments {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends FragmentBuilder<Builder, WebViewFragment> {

        public Builder setType(int type) {
            return arg(WebViewFragment.ARG_TYPE, type);
        }

        public Builder setTitle(String title) {
            return arg(WebViewFragment.ARG_TITLE, title);
        }

        public Builder setUrl(String url) {
            return arg(WebViewFragment.ARG_URL, url);
        }

        @Override
        public WebViewFragment build() {
            // Setters not called leave their key out of the arguments.
            WebViewFragment fragment = new WebViewFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
