/*
 * Creates EverywhereFragment instances, attaching whatever arguments were put into the builder's
 * bundle.
 */
package unnamed;

import org.androidannotations.api.builder.FragmentBuilder;

/**
 * Builds EverywhereFragment (the AndroidAnnotations fragment builder's shape).
 */
public final class EverywhereFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends FragmentBuilder<Builder, EverywhereFragment> {

        @Override
        public EverywhereFragment build() {
            EverywhereFragment fragment = new EverywhereFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
