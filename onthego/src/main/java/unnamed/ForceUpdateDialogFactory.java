/*
 * Creates ForceUpdateDialogFragment instances with the server's message stored under "message",
 * the same key the fragment reads. The class has only static use.
 */
package unnamed;

import org.androidannotations.api.builder.FragmentBuilder;

/**
 * Builds a ForceUpdateDialogFragment with its message.
 */
public final class ForceUpdateDialogFactory {

  private ForceUpdateDialogFactory() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder extends FragmentBuilder<Builder, ForceUpdateDialogFragment> {

    public Builder message(String message) {
      args.putString("message", message);
      return this;
    }

    @Override
    public ForceUpdateDialogFragment build() {
      ForceUpdateDialogFragment fragment = new ForceUpdateDialogFragment();
      fragment.setArguments(args);
      return fragment;
    }
  }
}
