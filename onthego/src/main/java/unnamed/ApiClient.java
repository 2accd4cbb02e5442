package unnamed;

import com.google.gson.Gson;
import com.jakewharton.retrofit.Ok3Client;

import hk.org.brareto.onthego.controller.network.ApiInterface;

import okhttp3.OkHttpClient;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.converter.SimpleXMLConverter;

/**
 * One ApiInterface for the calls made outside the spice service, chiefly those returning
 * rx.Observable. Same server URL, client and converters as AppApiSpiceService.
 */
public class ApiClient {

  private static ApiClient instance;

  private final ApiInterface service;

  private ApiClient() {
    RestAdapter restAdapter = new RestAdapter.Builder()
        // only the scheme: the "//host/path" endpoints supply the host
        .setEndpoint("https:")
        .setClient(new Ok3Client(new OkHttpClient.Builder().cache(null).build()))
        .setConverter(new CompositeConverter(new SimpleXMLConverter(), new GsonConverter(new Gson())))
        .build();
    service = restAdapter.create(ApiInterface.class);
  }

  public static synchronized ApiClient getInstance() {
    if (instance == null) {
      instance = new ApiClient();
    }
    return instance;
  }

  public ApiInterface getService() {
    return service;
  }
}
