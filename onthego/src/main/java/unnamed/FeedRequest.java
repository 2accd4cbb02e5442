package unnamed;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import hk.org.brareto.onthego.controller.network.ApiInterface;
import hk.org.brareto.onthego.model.PodcastFeedXml;

/**
 * A programme's RSS feed. feedUrl is the programme's path (PodcastListJson.Programme.path), a file
 * name under the podcast host's /podcast/ folder.
 */
public class FeedRequest extends RetrofitSpiceRequest<PodcastFeedXml, ApiInterface> {

    private final String feedUrl;

    public FeedRequest(String feedUrl) {
        super(PodcastFeedXml.class, ApiInterface.class);
        this.feedUrl = feedUrl;
    }

    @Override
    public PodcastFeedXml loadDataFromNetwork() throws Exception {
        return getService().podcastFeed(feedUrl);
    }
}
