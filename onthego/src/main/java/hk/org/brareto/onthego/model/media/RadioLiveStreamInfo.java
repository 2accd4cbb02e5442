/*
 * Describes a live radio channel for BackgroundAudioService, registered with the superclass as
 * TYPE_STREAMING. It also holds the channel name and cover art URL, plus a cover bitmap and
 * Picasso Target that are filled in later through setters.
 */
package hk.org.brareto.onthego.model.media;

import android.graphics.Bitmap;

import hk.org.brareto.onthego.controller.service.BackgroundAudioService;

import com.squareup.picasso.Target;

public class RadioLiveStreamInfo extends BackgroundAudioService.StreamInfo {

    private String mChannel;
    private String mCoverArtUrl;
    private Bitmap mCoverArtBitmap;

    private Target mTarget;

    /**
     * The cover bitmap is not a constructor argument, so it stays null until setCoverArtBitmap is
     * called.
     */
    public RadioLiveStreamInfo(String url, String title, String channel, String coverArtUrl) {
        super(url, title, TYPE_STREAMING);
        mChannel = channel;
        mCoverArtUrl = coverArtUrl;
    }

    public String getChannel() {
        return mChannel;
    }

    public Bitmap getCoverArtBitmap() {
        return mCoverArtBitmap;
    }

    public String getCoverArtUrl() {
        return mCoverArtUrl;
    }

    public void setCoverArtBitmap(Bitmap coverArtBitmap) {
        this.mCoverArtBitmap = coverArtBitmap;
    }

    public void setTarget(Target target) {
        mTarget = target;
    }

    /**
     * Includes the superclass url and title but leaves out the bitmap and target.
     */
    @Override
    public String toString() {
        return "RadioLiveStreamInfo{" +
                "url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", mChannel='" + mChannel + '\'' +
                ", mCoverArtUrl='" + mCoverArtUrl + '\'' +
                '}';
    }
}
