/*
 * Describes a podcast episode for BackgroundAudioService. The URL and title go to the superclass
 * as a TYPE_PROGRESSIVE stream. Subtitle, cover art URL, feed URL and cover bitmap stay here, and
 * the bitmap can be given at construction or set later.
 */
package hk.org.brareto.onthego.model.media;

import android.graphics.Bitmap;

import hk.org.brareto.onthego.controller.service.BackgroundAudioService;

import com.squareup.picasso.Target;

public class PodcastStreamInfo extends BackgroundAudioService.StreamInfo {

    private String mSubtitle;
    private String mCoverArtUrl;
    private String mPodcastFeedUrl;
    private Bitmap mCoverArtBitmap;
    /**
     * Picasso Target kept as a field once setTarget is called; in this class it is read only by
     * toString.
     */
    private Target mTarget;

    /**
     * coverArtBitmap may already be loaded when the object is built; setCoverArtBitmap can replace
     * it afterwards.
     */
    public PodcastStreamInfo(String url, String title, String subtitle, String coverArtUrl, String podcastFeedUrl, Bitmap coverArtBitmap) {
        super(url, title, TYPE_PROGRESSIVE);
        mSubtitle = subtitle;
        mCoverArtUrl = coverArtUrl;
        mPodcastFeedUrl = podcastFeedUrl;
        mCoverArtBitmap = coverArtBitmap;
    }

    public Bitmap getCoverArtBitmap() {
        return mCoverArtBitmap;
    }

    public String getCoverArtUrl() {
        return mCoverArtUrl;
    }

    public String getPodcastFeedUrl() {
        return mPodcastFeedUrl;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setCoverArtBitmap(Bitmap coverArtBitmap) {
        mCoverArtBitmap = coverArtBitmap;
    }

    public void setTarget(Target target) {
        mTarget = target;
    }

    /**
     * Lists only the fields declared in this class, not the URL or title held by the superclass.
     */
    @Override
    public String toString() {
        return "PodcastStreamInfo{" +
                "mSubtitle='" + mSubtitle + '\'' +
                ", mCoverArtUrl='" + mCoverArtUrl + '\'' +
                ", mPodcastFeedUrl='" + mPodcastFeedUrl + '\'' +
                ", mCoverArtBitmap=" + mCoverArtBitmap +
                ", mTarget=" + mTarget +
                '}';
    }
}
