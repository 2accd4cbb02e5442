/*
 * Binds one podcast programme to a list row: it loads the small thumbnail through Picasso, sets
 * the title and last-update text, picks the audio or video indicator, and gives the whole row one
 * spoken description. The constructor looks up the child views once and registers the holder as
 * the row's click listener. bind runs for each item and rewrites every view it touches, so a
 * recycled holder keeps nothing from its previous item. onClick passes the adapter position to the
 * listener given at construction.
 */
package hk.org.brareto.onthego.view.viewholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import hk.org.brareto.onthego.model.PodcastListJson;
import hk.brareto.fwRTHK01.R;

import com.squareup.picasso.RequestCreator;
import unnamed.ViewUtils;

/**
 * List row showing thumbnail, title, timestamp and type indicator. Clicks report the adapter
 * position.
 */
public class PodcastViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public static final int LAYOUT_ID = R.layout.item_podcast;

    private Context mContext;
    /**
     * May be null, in which case clicks on the row do nothing.
     */
    private OnClickPodcastListener mListener;

    public View mRoot;
    public ImageView mThumbnailView;
    public ImageView mTypeView;
    public TextView mTitleView;
    public TextView mTimestampView;

    public PodcastViewHolder(Context context, View root, OnClickPodcastListener listener) {
        super(root);
        // Kept so that bind can set the spoken description on the whole row rather than on one
        // child.
        mRoot = root;
        mContext = context;
        mListener = listener;

        mThumbnailView = (ImageView) root.findViewById(R.id.thumbnail);
        mTypeView = (ImageView) root.findViewById(R.id.type_indicator);
        mTitleView = (TextView) root.findViewById(R.id.title);
        mTimestampView = (TextView) root.findViewById(R.id.timestamp);

        root.setOnClickListener(this);
    }

    public void bind(PodcastListJson.Programme item) {
        // Load thumbnail
        RequestCreator request = Picasso.get().load(item.image.small);
        // RGB_565 uses 2 bytes per pixel instead of 4, which halves memory but drops alpha.
        request.config(Bitmap.Config.RGB_565);
        request.placeholder(R.drawable.img_blank);
        request.networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE);
        // Neither reads nor writes the disk cache, so every bind refetches the image.
        request.into(mThumbnailView);

        
        // Define text
        mTitleView.setText(item.title);
        // Shown exactly as the model holds it, with no date formatting here.
        mTimestampView.setText(item.lastUpdateDate);
        
        // Define type indicator
        String contentDesc = item.title + ", " + item.lastUpdateDate;
        // item.type must be non-null. Only the exact value "audio" counts as audio.
        if (item.type.equals("audio")) {
            mTypeView.setImageResource(R.drawable.ic_indicator_audio);
            mRoot.setContentDescription(getContentDesc(true, contentDesc));
        } else {
            mTypeView.setImageResource(R.drawable.ic_indicator_video);
            mRoot.setContentDescription(getContentDesc(false, contentDesc));
        }
        ViewUtils.setupAccessibility(mRoot, null);
    }

    /**
     * Appends the localized type label last, e.g. "<title>, <date>, <audio label>"; a null title
     * or date becomes the text "null".
     */
    public String getContentDesc(boolean isAudio, String titleAndDate) {
        if (isAudio) {
            return titleAndDate + ", " + mContext.getString(R.string.podcast__type_audio);
        } else {
            return titleAndDate + ", " + mContext.getString(R.string.podcast__type_video);
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // Can be RecyclerView.NO_POSITION (-1) when the item is already gone.
            mListener.onPodcastClicked(this.getAdapterPosition());
        }
    }

    public interface OnClickPodcastListener {

        void onPodcastClicked(int position);
    }
}
