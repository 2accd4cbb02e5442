/*
 * Wraps one call to ApiInterface.newsList. When the spice service runs this request, it returns
 * the NewsListJson parsed for the feed id it carries.
 */
package unnamed;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import hk.org.brareto.onthego.controller.network.ApiInterface;
import hk.org.brareto.onthego.model.NewsListJson;

/**
 * Loads one news list feed, "n1004_1" (English) or "n2004_1" (Chinese).
 */
public class NewsListRequest extends RetrofitSpiceRequest<NewsListJson, ApiInterface> {

    /**
     * Passed to the service unchanged.
     */
    public final String feedId;

    public NewsListRequest(String feedId) {
        super(NewsListJson.class, ApiInterface.class);
        this.feedId = feedId;
    }

    @Override
    public NewsListJson loadDataFromNetwork() throws Exception {
        return getService().newsList(feedId);
    }
}
