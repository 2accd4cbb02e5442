/*
 * Shows one news story in a pager. onCreate reads the list item from the arguments, and
 * onCreateView fills in its title and time, scales the fonts and calls loadDetail, which queues a
 * NewsDetailRequest on the host BaseActivity's spice manager. DetailListener stores the answer in
 * detail and calls showDetail, which overwrites the title and time, renders the HTML story and
 * builds one row per image. On failure it shows an error layout whose retry button calls
 * loadDetail again. share reads detail, which only a successful load sets.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.squareup.picasso.Picasso;

import hk.brareto.fwRTHK01.R;
import hk.org.brareto.onthego.controller.BaseActivity;
import hk.org.brareto.onthego.controller.network.ApiInterface;
import hk.org.brareto.onthego.controller.page.news.NewsImageDetailActivity_;
import hk.org.brareto.onthego.model.NewsDetailJson;
import hk.org.brareto.onthego.model.NewsListJson;
import hk.org.brareto.onthego.model.realm.NewsReadState;

import io.realm.Realm;

import java.util.Date;

/**
 * One story in the news detail pager. It shows the list item's title and time at once, then loads
 * the story (text and images) by id, in the font size chosen in the settings. The story counts as
 * read, in Realm, once its page is the one shown. Tapping an image opens it full screen; the share
 * button sends the story's link.
 */
public class NewsDetailFragment extends Fragment {

    /**
     * The tag used when logging a failed detail load.
     */
    private static final String TAG = NewsDetailFragment.class.getSimpleName();

    /**
     * data is set in onCreate from the arguments; detail stays null until the first successful
     * load.
     */
    public NewsListJson.Data data;
    public NewsDetailJson detail;

    public TextView titleView;
    public TextView timestampView;
    public TextView storyView;
    public LinearLayout imageContainer;
    public ProgressBar progressBar;
    public View networkErrorLayout;
    public View shareButton;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Stores the list item under "data", the key that onCreate and markAsRead read back.
     */
    public static class Builder extends org.androidannotations.api.builder.FragmentBuilder<Builder, NewsDetailFragment> {

        public Builder setData(NewsListJson.Data data) {
            return arg("data", data);
        }

        @Override
        public NewsDetailFragment build() {
            NewsDetailFragment fragment = new NewsDetailFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the parcelable that Builder.setData put under "data".
        data = getArguments().getParcelable("data");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_detail, container, false);
        titleView = view.findViewById(R.id.title);
        timestampView = view.findViewById(R.id.timestamp);
        storyView = view.findViewById(R.id.news_story);
        imageContainer = view.findViewById(R.id.news_images);
        progressBar = view.findViewById(R.id.progress);
        networkErrorLayout = view.findViewById(R.id.network_error_layout);
        shareButton = view.findViewById(R.id.news_share);

        titleView.setText(data.title);
        // The list item's liveTime is a string of seconds; it is parsed and multiplied by 1000 for
        // Date, so "1600000000" becomes 1600000000000 ms.
        timestampView.setText(DateFormatter.format(new Date(Long.parseLong(data.liveTime) * 1000),
                getString(R.string.common__timestamp_format)));
        ViewUtils.prepareView(titleView, getActivity());
        // Must run after the views are found, because it scales their current sizes.
        applyFontSize();
        // LinkMovementMethod makes the links in the HTML story tappable.
        storyView.setMovementMethod(LinkMovementMethod.getInstance());

        view.findViewById(R.id.network_error_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDetail();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        // Every newly created view starts its own load, so a page rebuilt by the pager fetches its
        // story again.
        loadDetail();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager makes the shown page visible; its neighbours are built too but stay unread.
        if (isVisibleToUser) {
            markAsRead();
        }
    }

    /**
     * The story is read in the font size chosen in the settings ("small", "medium" or "large");
     * the layout's sizes are the medium ones.
     */
    public final void applyFontSize() {
        String size = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("fontSize", "medium");
        // Small gives 0.85, large gives 1.25, and anything else gives 1. For example, a 20 px
        // title becomes 25 px under "large". The factor multiplies the view's current size, so it
        // must be applied once per freshly inflated view; a second call would scale the text
        // again.
        float scale = "small".equals(size) ? 0.85f : "large".equals(size) ? 1.25f : 1f;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * scale);
        storyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, storyView.getTextSize() * scale);
    }

    public final void markAsRead() {
        // Reads the item from the arguments rather than from data, which only onCreate sets,
        // because the visibility hint can arrive before onCreate.
        final NewsListJson.Data item = getArguments().getParcelable("data");
        // Opens the default Realm for this call alone and closes it after the transaction. Each
        // visit inserts a NewsReadState holding the story id and the current time in milliseconds.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insert(new NewsReadState(item.id, System.currentTimeMillis()));
            }
        });
        realm.close();
    }

    public final void loadDetail() {
        // The progress bar is shown and the error layout hidden before the request; DetailListener
        // reverses this when the answer comes.
        progressBar.setVisibility(View.VISIBLE);
        networkErrorLayout.setVisibility(View.GONE);
        ((BaseActivity) getActivity()).getSpiceManager().execute(new NewsDetailRequest(data.id), new DetailListener());
    }

    public final void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, detail.title);
        // The subject is the title, and the body is the title followed by the link on the next
        // line.
        intent.putExtra(Intent.EXTRA_TEXT, detail.title + "\n" + detail.shareUrl);
        // A null chooser title leaves the system's default heading.
        startActivity(Intent.createChooser(intent, null));
    }

    public final void showDetail() {
        titleView.setText(detail.title);
        // Here liveTime is already numeric seconds, unlike the list item's string, and is again
        // multiplied by 1000.
        timestampView.setText(DateFormatter.format(new Date(detail.liveTime * 1000),
                getString(R.string.common__timestamp_format)));
        // The story arrives as HTML and is rendered in legacy mode.
        storyView.setText(HtmlCompat.fromHtml(detail.story, HtmlCompat.FROM_HTML_MODE_LEGACY));

        // Old image rows are cleared first, so a retry or reload does not duplicate them.
        imageContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        if (detail.images != null) {
            for (final NewsDetailJson.Image image : detail.images) {
                View imageView = inflater.inflate(R.layout.item_news_detail_image, imageContainer, false);
                ImageView picture = imageView.findViewById(R.id.thumbnail);
                TextView caption = imageView.findViewById(R.id.image_caption);
                // The row shows the medium image; the tap hands the large one, with its caption,
                // to the full-screen screen.
                Picasso.get().load(image.medium).placeholder(R.drawable.img_placeholder_169).into(picture);
                caption.setText(image.caption);
                picture.setContentDescription(getString(R.string.news_detail__image_desc, image.caption));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), NewsImageDetailActivity_.class)
                                .putExtra("image_url", image.large)
                                .putExtra("image_caption", image.caption));
                    }
                });
                imageContainer.addView(imageView);
            }
        }
        // The share button is hidden when the link is null or empty.
        shareButton.setVisibility(TextUtils.isEmpty(detail.shareUrl) ? View.GONE : View.VISIBLE);
    }

    /**
     * Fetches one story by its id through ApiInterface.newsDetail.
     */
    public static class NewsDetailRequest extends RetrofitSpiceRequest<NewsDetailJson, ApiInterface> {

        public final String id;

        public NewsDetailRequest(String id) {
            super(NewsDetailJson.class, ApiInterface.class);
            this.id = id;
        }

        @Override
        public NewsDetailJson loadDataFromNetwork() throws Exception {
            return getService().newsDetail(id);
        }
    }

    public class DetailListener implements RequestListener<NewsDetailJson> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.e(TAG, "newsDetail " + data.id, spiceException);
            // When the view is gone, the failure is only logged.
            if (getView() == null) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            networkErrorLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRequestSuccess(NewsDetailJson result) {
            if (getView() == null) {
                return;
            }
            // detail must be set before showDetail, which reads every field from it.
            detail = result;
            progressBar.setVisibility(View.GONE);
            showDetail();
        }
    }
}
