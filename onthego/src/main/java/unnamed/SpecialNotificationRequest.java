/*
 * A RoboSpice request that, when run, calls the Retrofit ApiInterface's specialNotification with
 * the language given at construction. It returns the parsed SpecialNotificationJson.
 */
package unnamed;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import hk.org.brareto.onthego.controller.network.ApiInterface;
import hk.org.brareto.onthego.model.SpecialNotificationJson;

/**
 * Reads the special notification of one language, "eng" or "chi".
 */
public class SpecialNotificationRequest extends RetrofitSpiceRequest<SpecialNotificationJson, ApiInterface> {

  private final String lang;

  public SpecialNotificationRequest(String lang) {
    super(SpecialNotificationJson.class, ApiInterface.class);
    this.lang = lang;
  }

  @Override
  public SpecialNotificationJson loadDataFromNetwork() throws Exception {
    return getService().specialNotification(lang);
  }
}
