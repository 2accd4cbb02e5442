package unnamed;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import hk.org.brareto.onthego.controller.network.ApiInterface;

/**
 * A spice request on the app's ApiInterface for the live radio screen.
 */
public abstract class LiveRequest<T> extends RetrofitSpiceRequest<T, ApiInterface> {

  public LiveRequest(Class<T> clazz) {
    super(clazz, ApiInterface.class);
  }
}
