package unnamed;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import hk.org.brareto.onthego.controller.network.ApiInterface;
import hk.org.brareto.onthego.model.CheckVersionXml;

/**
 * Reads checkversion.xml: the lowest app version the server accepts and the list limits.
 */
public class CheckVersionRequest extends RetrofitSpiceRequest<CheckVersionXml, ApiInterface> {

  public CheckVersionRequest() {
    super(CheckVersionXml.class, ApiInterface.class);
  }

  @Override
  public CheckVersionXml loadDataFromNetwork() throws Exception {
    return getService().checkVersion();
  }
}
