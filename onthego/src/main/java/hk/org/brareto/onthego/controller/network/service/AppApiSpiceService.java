/*
 * Configures the spice service's Retrofit adapter. It keeps the parent's builder, swaps in an
 * OkHttp 3 client and a converter for both XML and JSON models, and sets the base URL to the
 * scheme alone, so ApiInterface's "//host/..." paths resolve to https addresses.
 */
package hk.org.brareto.onthego.controller.network.service;

import android.app.Notification;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;
import retrofit.converter.SimpleXMLConverter;

import unnamed.CompositeConverter;
import com.google.gson.Gson;
import okhttp3.OkHttpClient;
import com.jakewharton.retrofit.Ok3Client;

public class AppApiSpiceService extends RetrofitSimpleXmlSpiceService {

    @Override
    public RestAdapter.Builder createRestAdapterBuilder() {
        RestAdapter.Builder builder = super.createRestAdapterBuilder();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE logs neither requests nor bodies, so this interceptor has no visible effect
        // until the level is raised.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.addInterceptor(logging);
        // Turns off OkHttp's disk cache, in line with the no-store header on every ApiInterface
        // request.
        clientBuilder.cache(null);

        OkHttpClient client = clientBuilder.build();

        // Replaces the parent's SimpleXML-only converter, because ApiInterface returns both XML
        // and JSON models.
        builder.setConverter(new CompositeConverter(
                new SimpleXMLConverter(),
                new GsonConverter(new Gson())
        ));

        builder.setClient(new Ok3Client(client));
        return builder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        addRetrofitInterface(AppApiSpiceService.class);
    }

    @Override
    public String getServerUrl() {
        return "https:";
    }

    @Override
    public Notification createDefaultNotification() {
        return null;
    }
}
