/*
 * Holds one grid cell of podcast cover art and fills it from a PodcastListJson.Programme. The
 * constructor looks up the views, paints a corner triangle over the cover and registers the holder
 * as the root's click listener. bind then loads the thumbnail, chooses the audio or video
 * indicator and sets the spoken description. Each click is reported to the listener as the
 * holder's adapter position.
 */
package hk.org.brareto.onthego.view.viewholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import hk.org.brareto.onthego.model.PodcastListJson;
import hk.org.brareto.onthego.view.TriangleDrawable;
import hk.brareto.fwRTHK01.R;

import com.squareup.picasso.RequestCreator;
import unnamed.ViewUtils;

public class PodcastCoverArtViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public static final int LAYOUT_ID = R.layout.item_podcast_cover_art;

    private Context mContext;
    /**
     * May be null, in which case onClick ignores clicks.
     */
    private OnClickPodcastListener mListener;

    // Views
    public FrameLayout mContainer;
    public ImageView mThumbnailView;
    public ImageView mIndicatorView;
    public View triangleView;

    public PodcastCoverArtViewHolder(Context context, View root, OnClickPodcastListener listener) {
        super(root);
        mContext = context;
        mListener = listener;

        // Views
        mContainer = (FrameLayout) root.findViewById(R.id.container);
        mThumbnailView = (ImageView) root.findViewById(R.id.thumbnail);
        mIndicatorView = (ImageView) root.findViewById(R.id.type_indicator);

        // Triangle cover
        triangleView = root.findViewById(R.id.triangle);
        // The drawable is created once per holder, so a recycled cell keeps the same triangle
        // across binds.
        TriangleDrawable triangleDrawable = new TriangleDrawable(mContext, TriangleDrawable.DIRECTION_CORNER, mContext.getResources().getColor(R.color.podcastGridTriangle));
        triangleView.setBackgroundDrawable(triangleDrawable);

        root.setOnClickListener(this);
    }

    /**
     * Joins the localized type label and the title with a comma, so label L and title T give "L,
     * T".
     */
    private String getViewContentDescription(boolean isAudio, String programmeTitle) {
        if (isAudio) {
            return mContext.getString(R.string.podcast__type_audio) + ", " + programmeTitle;
        } else {
            return mContext.getString(R.string.podcast__type_video) + ", " + programmeTitle;
        }
    }

    public void bind(PodcastListJson.Programme item) {
        // Load thumbnail
        RequestCreator request = Picasso.get().load(item.image.medium);
        // RGB_565 stores two bytes per pixel instead of four and has no alpha, which halves
        // thumbnail memory.
        request.config(Bitmap.Config.RGB_565);
        request.placeholder(R.drawable.img_blank);
        // NO_CACHE skips reading Picasso's disk cache and NO_STORE skips writing to it. The memory
        // cache is not affected by these flags.
        request.networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE);
        request.into(mThumbnailView);

        // Define type indicator
        if (item.type.equals("audio")) {
            mIndicatorView.setImageResource(R.drawable.ic_indicator_audio);
            mContainer.setContentDescription(getViewContentDescription(true, item.title));
        } else {
            mIndicatorView.setImageResource(R.drawable.ic_indicator_video);
            mContainer.setContentDescription(getViewContentDescription(false, item.title));
        }
        mContainer.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                // Adds only an empty text and returns true, which marks the event as fully
                // populated. The framework's own population of this event, including text from
                // child views, is therefore skipped.
                event.getText().add("");
                return true;
            }
        });
        ViewUtils.setupAccessibility(mContainer, null);
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item is removed
            // and layout has not yet run, so listeners can receive -1.
            mListener.onPodcastClicked(this.getAdapterPosition());
        }
    }

    public interface OnClickPodcastListener {

        void onPodcastClicked(int position);
    }
}
