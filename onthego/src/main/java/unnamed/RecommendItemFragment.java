/*
 * Shows one recommendation item. builder() stores the item in the argument bundle under "item",
 * and onCreate reads it back with getParcelable, so the two key strings must match. The fragment
 * must be created through builder(), because onCreate reads the arguments without a null check.
 * onCreateView then fills the picture, title and description from that item.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import hk.brareto.fwRTHK01.R;
import hk.org.brareto.onthego.controller.page.about.WebViewActivity_;
import hk.org.brareto.onthego.model.RecommendJson;

/**
 * One page of the recommendation pager: picture, title and description, with a button that opens
 * the recommendation's page in the in-app web view.
 */
public class RecommendItemFragment extends Fragment {

    public RecommendJson.Item item;

    public static FragmentBuilder builder() {
        return new FragmentBuilder();
    }

    public static class FragmentBuilder
            extends org.androidannotations.api.builder.FragmentBuilder<FragmentBuilder, RecommendItemFragment> {

        public FragmentBuilder setItem(RecommendJson.Item item) {
            return arg("item", item);
        }

        @Override
        public RecommendItemFragment build() {
            RecommendItemFragment fragment = new RecommendItemFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading from the arguments rather than from savedInstanceState also refills item when
        // the system recreates the fragment, since arguments are kept across recreation.
        item = getArguments().getParcelable("item");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recommend_item, container, false);
        ImageView imageView = view.findViewById(R.id.thumbnail);
        TextView titleView = view.findViewById(R.id.title);
        TextView descriptionView = view.findViewById(R.id.recommend_description);
        View openButton = view.findViewById(R.id.recommend_open);

        // A null or empty image URL shows the placeholder directly. Otherwise Picasso shows the
        // same placeholder until the download finishes.
        if (TextUtils.isEmpty(item.image)) {
            imageView.setImageResource(R.drawable.img_placeholder_169);
        } else {
            Picasso.get().load(item.image).placeholder(R.drawable.img_placeholder_169).into(imageView);
        }
        // The title also serves as the picture's spoken description.
        imageView.setContentDescription(item.title);
        titleView.setText(item.title);
        descriptionView.setText(item.description);

        // With no url the button is hidden, so the click handler below runs only when there is a
        // url to open.
        openButton.setVisibility(TextUtils.isEmpty(item.url) ? View.GONE : View.VISIBLE);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity_.intentBuilder(getActivity()).title(item.title).url(item.url).start();
            }
        });
        return view;
    }
}
