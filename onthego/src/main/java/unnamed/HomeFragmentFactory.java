/*
 * Gives a new HomeFragment the builder's argument bundle. builder() is the only entry point, since
 * the factory cannot be instantiated.
 */
package unnamed;

import org.androidannotations.api.builder.FragmentBuilder;

/**
 * Builds the home page fragment.
 */
public final class HomeFragmentFactory {

  private HomeFragmentFactory() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder extends FragmentBuilder<Builder, HomeFragment> {

    @Override
    public HomeFragment build() {
      HomeFragment fragment = new HomeFragment();
      fragment.setArguments(args);
      return fragment;
    }
  }
}
