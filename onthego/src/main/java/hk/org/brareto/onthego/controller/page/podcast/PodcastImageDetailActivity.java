/*
 * Shows a full-screen header for one podcast channel: its text description, a sharp cover image
 * and a darkened, blurred copy of the same image. The feed arrives as JSON in podcastFeedJson,
 * which onCreate decodes with Gson into feed and uses for the title. init runs once the views are
 * bound; it reshapes the header, turns the action icon into a close button, fills the text and
 * loads the cover with Picasso. It then starts an Rx pipeline that builds the blurred bitmap off
 * the main thread. subscriptions holds that pipeline and is cleared in onDestroy.
 */
package hk.org.brareto.onthego.controller.page.podcast;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.org.brareto.onthego.model.PodcastFeedXml;
import hk.org.brareto.onthego.view.TriangleDrawable;
import hk.org.brareto.onthego.view.transformation.DarkenTransformation;
import hk.brareto.fwRTHK01.R;

import java.io.IOException;

import rx.schedulers.Schedulers;

import rx.android.schedulers.AndroidSchedulers;
import unnamed.BitmapBlurrer;
import rx.Subscriber;
import rx.Subscription;
import com.google.gson.Gson;
import rx.Observable;
import com.squareup.picasso.RequestCreator;
import rx.subscriptions.CompositeSubscription;

public class PodcastImageDetailActivity extends BaseActivity {

    /**
     * JSON form of a PodcastFeedXml; it must be filled before onCreate decodes it, and for a null
     * string Gson returns null, so reading feed.channel then throws.
     */
    public String podcastFeedJson;

    public FrameLayout headerWrap;

    public ImageView blurredBackground;

    public ImageView actionInfo;

    public ImageView coverArt;

    public NestedScrollView scrollView;

    public TextView infoText;

    public View triangleView;

    public PodcastFeedXml feed;

    /**
     * Holds the blur subscription; clear unsubscribes its members and leaves the composite usable.
     */
    public CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Expects every view field and feed to be set; it is called from onViewChanged after the
     * layout exists.
     */
    public void init() {
        // Shows the scroll view and hides the triangle.
        scrollView.setVisibility(View.VISIBLE);
        triangleView.setVisibility(View.GONE);

        ViewGroup.LayoutParams params = headerWrap.getLayoutParams();
        // MATCH_PARENT height makes the header fill its parent, over a black background.
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        headerWrap.setLayoutParams(params);
        int headerWrapBackgroundColor =
            ResourcesCompat.getColor(getResources(), android.R.color.black, getTheme());
        headerWrap.setBackgroundColor(headerWrapBackgroundColor);

        // The action icon becomes a close button; its click calls close, which finishes the
        // activity.
        actionInfo.setImageResource(R.drawable.btn_close);
        actionInfo.setVisibility(View.VISIBLE);
        actionInfo.setContentDescription(getResources().getText(R.string.podcast__menu_close));

        // Falls back from description to summary to subtitle; see descriptionOf.
        infoText.setText(descriptionOf(feed.channel));

        RequestCreator request = Picasso.get().load(feed.channel.image.href);
        // RGB_565 uses 2 bytes per pixel instead of 4; NO_STORE and NO_CACHE skip writing to and
        // reading from the disk cache. The cover is resized to 512 by 512 and center-cropped, with
        // img_blank shown until it loads.
        request.config(Bitmap.Config.RGB_565);
        request.networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE);
        request.placeholder(R.drawable.img_blank);
        request.resize(512, 512);
        request.centerCrop();
        request.into(coverArt);

        // Loading and blurring run on the io scheduler and the result is delivered on the
        // scheduler from AndroidSchedulers.mainThread(), where blurredBackground is set.
        Subscription blurredSub = loadBlurredImage(feed.channel.image.href)
            .asObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<Bitmap>() {
                @Override
                public void onNext(Bitmap bitmap) {
                    blurredBackground.setImageBitmap(bitmap);
                }

                @Override
                public void onError(Throwable e) {
                    Log.e("PodcastImageDetail", "onError: cannot load and blur image", e);
                }

                @Override
                public void onCompleted() {
                    // Do nothing
                }
            });
        subscriptions.add(blurredSub);

        triangleView.setBackgroundDrawable(
            new TriangleDrawable(this, TriangleDrawable.DIRECTION_UP, getResources().getColor(R.color.windowBackground))
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gson decoder = new Gson();
        // podcastFeedJson holds the serialized feed; it is decoded here, so the extra
        // must be present before onCreate.
        feed = decoder.fromJson(podcastFeedJson, PodcastFeedXml.class);
        // The window title is the channel title, set before the layout exists.
        setTitle(feed.channel.title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing after super.onDestroy stops a blur that finishes late from reaching
        // blurredBackground.
        subscriptions.clear();
    }

    public void close() {
        finish();
    }

    /**
     * Returns the first non-null of description, summary and subtitle, trimmed; for example, a
     * null description and a summary of "  News " gives "News". An empty but non-null description
     * still wins over a summary, and all three null give an empty string.
     */
    public final String descriptionOf(PodcastFeedXml.Channel channel) {
        String desc;
        if (channel.description != null) {
            desc = channel.description;
        } else if (channel.summary != null) {
            desc = channel.summary;
        } else if (channel.subtitle != null) {
            desc = channel.subtitle;
        } else {
            desc = "";
        }
        return desc.trim();
    }

    /**
     * Cold Observable: nothing is fetched until it is subscribed, and each subscription fetches
     * again; it must run off the main thread because Picasso's get() blocks.
     */
    public final Observable<Bitmap> loadBlurredImage(final String url) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> emitter) {
                try {
                    RequestCreator request = Picasso.get().load(url);
                    request.config(Bitmap.Config.RGB_565);
                    request.networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE);
                    // A small 128 by 128 source, darkened by DarkenTransformation, is fetched
                    // synchronously and then blurred with radius 8.
                    request.resize(128, 128);
                    request.centerCrop();
                    request.transform(new DarkenTransformation());
                    Bitmap image = request.get();
                    BitmapBlurrer blurrer = new BitmapBlurrer(image);
                    blurrer.setRadius(8);
                    Bitmap blurred = blurrer.blur();
                    emitter.onNext(blurred);
                    emitter.onCompleted();
                } catch (IOException e) {
                    emitter.onError(e);
                }
            }
        });

    }

}
