/*
 * Fetches one page of a podcast category's programme list through the ApiInterface service that
 * RoboSpice supplies, returning the parsed PodcastListJson.
 */
package unnamed;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import hk.org.brareto.onthego.controller.network.ApiInterface;
import hk.org.brareto.onthego.model.PodcastListJson;

/**
 * One page (from 1) of a podcast category's programme list.
 */
public class PodcastListRequest extends RetrofitSpiceRequest<PodcastListJson, ApiInterface> {

    private final String categoryId;
    private final int page;

    public PodcastListRequest(String categoryId, int page) {
        super(PodcastListJson.class, ApiInterface.class);
        this.categoryId = categoryId;
        this.page = page;
    }

    @Override
    public PodcastListJson loadDataFromNetwork() throws Exception {
        // Runs when a SpiceManager executes the request; category id and page go to the service
        // unchanged.
        return getService().categoryPodcast(categoryId, page);
    }
}
