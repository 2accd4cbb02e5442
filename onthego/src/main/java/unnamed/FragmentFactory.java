/*
 * Builds PodcastSearchFragment instances with the builder's argument bundle; instance() starts a
 * fresh builder, and create() is the same as build().
 */
package unnamed;

import org.androidannotations.api.builder.FragmentBuilder;

/**
 * Builder of the podcast search screen's fragment.
 */
public class FragmentFactory extends FragmentBuilder<FragmentFactory, PodcastSearchFragment> {

    public static FragmentFactory instance() {
        return new FragmentFactory();
    }

    public PodcastSearchFragment create() {
        return build();
    }

    @Override
    public PodcastSearchFragment build() {
        PodcastSearchFragment fragment = new PodcastSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
