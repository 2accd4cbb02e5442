/*
 * Shows one tutorial page as a fragment built from an arguments Bundle. Builder writes the colour
 * resource, image resource, title and description under fixed keys, build() attaches that Bundle
 * to a new PageInfo, and onCreateView reads the same keys back when the view is inflated.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.androidannotations.api.builder.FragmentBuilder;

import hk.brareto.fwRTHK01.R;

/**
 * One tutorial page: a picture, a title and a description on a coloured background.
 */
public class PageInfo extends Fragment {

  public static Builder newBuilder() {
    return new Builder();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_tutorial_page, container, false);
    // requireArguments throws when the fragment was made without build(), so pages must come from
    // the builder, and the keys read here must match the ones Builder writes.
    Bundle args = requireArguments();
    // The stored int is a colour resource id resolved against the current context, not an ARGB
    // value.
    view.setBackgroundColor(ContextCompat.getColor(requireContext(), args.getInt("backgroundColor")));
    ((ImageView) view.findViewById(R.id.image)).setImageResource(args.getInt("imageResource"));
    ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
    ((TextView) view.findViewById(R.id.description)).setText(args.getString("description"));
    return view;
  }

  public static class Builder extends FragmentBuilder<Builder, PageInfo> {

    /** A colour resource id. */
    public Builder setBackgroundColor(int colorRes) {
      args.putInt("backgroundColor", colorRes);
      return this;
    }

    public Builder setImageResource(int imageRes) {
      args.putInt("imageResource", imageRes);
      return this;
    }

    public Builder setTitle(String title) {
      args.putString("title", title);
      return this;
    }

    public Builder setDescription(String description) {
      args.putString("description", description);
      return this;
    }

    @Override
    public PageInfo build() {
      PageInfo fragment = new PageInfo();
      fragment.setArguments(args);
      return fragment;
    }
  }
}
