/*
 * Flattens a Cast MediaInfo into a Bundle of strings and ints under fixed keys, and toMediaInfo
 * rebuilds one from what toBundle wrote. Only the content id, content type, stream type and the
 * metadata's type, title, subtitle and image URLs survive the round trip; any other field is
 * dropped.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;

/**
 * A Cast MediaInfo as an intent extra and back: content URL, content and stream type, and the
 * metadata's type, title, subtitle and image URLs.
 */
public class MediaBundleUtils {

    /**
     * Both methods share these keys, so renaming one breaks bundles written under the old name.
     */
    private static final String KEY_URL = "movie-urls";
    private static final String KEY_CONTENT_TYPE = "content-type";
    private static final String KEY_STREAM_TYPE = "stream-type";
    private static final String KEY_MEDIA_TYPE = "media-type";
    private static final String KEY_TITLE = "title";
    private static final String KEY_SUBTITLE = "subtitle";
    private static final String KEY_IMAGES = "images";

    public static Bundle toBundle(MediaInfo info) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_URL, info.getContentId());
        bundle.putString(KEY_CONTENT_TYPE, info.getContentType());
        bundle.putInt(KEY_STREAM_TYPE, info.getStreamType());
        MediaMetadata metadata = info.getMetadata();
        // Without metadata, none of the media type, title, subtitle or image keys is written, and
        // toMediaInfo then falls back to a movie with no text or images.
        if (metadata != null) {
            bundle.putInt(KEY_MEDIA_TYPE, metadata.getMediaType());
            bundle.putString(KEY_TITLE, metadata.getString(MediaMetadata.KEY_TITLE));
            bundle.putString(KEY_SUBTITLE, metadata.getString(MediaMetadata.KEY_SUBTITLE));
            ArrayList<String> images = new ArrayList<>();
            for (WebImage image : metadata.getImages()) {
                // Images are stored as URL strings in their original order and turned back into
                // WebImage objects on the way in.
                images.add(image.getUrl().toString());
            }
            bundle.putStringArrayList(KEY_IMAGES, images);
        }
        return bundle;
    }

    public static MediaInfo toMediaInfo(Bundle bundle) {
        // A missing media type becomes MEDIA_TYPE_MOVIE.
        MediaMetadata metadata = new MediaMetadata(bundle.getInt(KEY_MEDIA_TYPE, MediaMetadata.MEDIA_TYPE_MOVIE));
        // A null title or subtitle is skipped, so the metadata lacks that key instead of holding
        // null.
        if (bundle.getString(KEY_TITLE) != null) {
            metadata.putString(MediaMetadata.KEY_TITLE, bundle.getString(KEY_TITLE));
        }
        if (bundle.getString(KEY_SUBTITLE) != null) {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, bundle.getString(KEY_SUBTITLE));
        }
        ArrayList<String> images = bundle.getStringArrayList(KEY_IMAGES);
        if (images != null) {
            for (String url : images) {
                metadata.addImage(new WebImage(Uri.parse(url)));
            }
        }
        // A missing stream type becomes STREAM_TYPE_BUFFERED.
        return new MediaInfo.Builder(bundle.getString(KEY_URL))
                .setContentType(bundle.getString(KEY_CONTENT_TYPE))
                .setStreamType(bundle.getInt(KEY_STREAM_TYPE, MediaInfo.STREAM_TYPE_BUFFERED))
                .setMetadata(metadata)
                .build();
    }
}
