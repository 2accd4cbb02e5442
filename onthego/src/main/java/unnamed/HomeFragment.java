/*
 * Fills the home page from two network answers. onViewCreated queues a recommendation request and
 * a weather request on the hosting BaseActivity's spice manager. Their listeners pass a result to
 * showRecommendations or showWeather only while the fragment still has a view. onCreateView must
 * have run first, because both show methods write to the view fields it fills. The news, live
 * radio and podcast rows open their screens directly and need no loaded data.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.squareup.picasso.Picasso;

import java.util.List;

import hk.brareto.fwRTHK01.R;
import hk.org.brareto.onthego.controller.BaseActivity;
import hk.org.brareto.onthego.controller.network.ApiInterface;
import hk.org.brareto.onthego.controller.page.news.NewsActivity_;
import hk.org.brareto.onthego.controller.page.podcast.PodcastActivity_;
import hk.org.brareto.onthego.controller.page.radio.RadioLiveActivity_;
import hk.org.brareto.onthego.controller.page.recommend.RecommendDetailActivity_;
import hk.org.brareto.onthego.model.RecommendJson;
import hk.org.brareto.onthego.model.ShortlistedRecommend;
import hk.org.brareto.onthego.model.WeatherJson;

/**
 * The home page: the weather, entries to news, live radio and podcasts, and the recommendations,
 * each of which opens the recommendation pager at that item.
 */
public class HomeFragment extends ContentFragment {

  /**
   * These are set in onCreateView from fragment_home; the show methods assume they are set.
   */
  public View weatherContainer;
  public ImageView weatherIcon;
  public TextView weatherText;
  public LinearLayout weatherWarnings;
  public LinearLayout recommendContainer;

  /**
   * Reports which navigation item stands for this page.
   */
  @Override
  public int getNavigationId() {
    return R.id.nav_home;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_home, container, false);
    weatherContainer = view.findViewById(R.id.weather_container);
    weatherIcon = view.findViewById(R.id.weather_icon);
    weatherText = view.findViewById(R.id.weather_text);
    weatherWarnings = view.findViewById(R.id.weather_warnings);
    recommendContainer = view.findViewById(R.id.recommend_container);

    // News opens through a plain Intent, while live radio and podcasts open through their
    // generated builders.
    view.findViewById(R.id.home_news).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(getActivity(), NewsActivity_.class));
      }
    });
    view.findViewById(R.id.home_radio_live).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        RadioLiveActivity_.createBuilder(getActivity()).start();
      }
    });
    view.findViewById(R.id.home_podcast).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PodcastActivity_.newBuilder(getActivity()).start();
      }
    });
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The spice manager and the preferences both come from BaseActivity, so the host must be one;
    // any other host throws ClassCastException here.
    BaseActivity activity = (BaseActivity) requireActivity();
    // The feeds name the languages "eng" and "chi".
    String lang = "zh".equals(activity.getPreferences().language().get()) ? "chi" : "eng";
    // The two requests are independent, so either block may be filled first, and one can fail
    // while the other shows.
    activity.getSpiceManager().execute(new RecommendRequest(lang), new RecommendListener());
    activity.getSpiceManager().execute(new WeatherRequest(), new WeatherListener());
  }

  /**
   * The text comes from a string template with three values; the icon loads asynchronously through
   * Picasso.
   */
  public void showWeather(WeatherJson weather) {
    weatherText.setText(getString(R.string.home__weather,
        weather.temperature, weather.humidity, weather.uvIndex));
    Picasso.get().load(weather.weatherIcon).into(weatherIcon);
    // Old warning icons are cleared first, so a repeated answer does not stack a second set.
    weatherWarnings.removeAllViews();
    if (weather.warningIcons != null) {
      // Each warning gets a square ImageView of this size; for example, three URLs add three icons
      // in a row.
      int size = getResources().getDimensionPixelSize(R.dimen.home_weather_icon_size);
      for (String url : weather.warningIcons) {
        ImageView icon = new ImageView(requireContext());
        icon.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        weatherWarnings.addView(icon);
        Picasso.get().load(url).into(icon);
      }
    }
    // The block is made visible only after its text and icons are set.
    weatherContainer.setVisibility(View.VISIBLE);
  }

  public void showRecommendations(final List<RecommendJson.Item> items) {
    // The rows are rebuilt from scratch on every answer.
    recommendContainer.removeAllViews();
    LayoutInflater inflater = getLayoutInflater();
    for (int i = 0; i < items.size(); i++) {
      RecommendJson.Item item = items.get(i);
      View row = inflater.inflate(R.layout.item_home_recommend, recommendContainer, false);
      ((TextView) row.findViewById(R.id.title)).setText(item.title);
      Picasso.get().load(item.image).placeholder(R.drawable.img_blank)
          .into((ImageView) row.findViewById(R.id.thumbnail));
      // A final copy of the loop index is captured for the listener, so tapping the third row
      // opens the pager at index 2.
      final int index = i;
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The whole list goes to the pager, not only the tapped item, so the user can swipe
          // through every recommendation from that row.
          ShortlistedRecommend shortlist = new ShortlistedRecommend();
          shortlist.items = items;
          RecommendDetailActivity_.createBuilder(HomeFragment.this)
              .setRecommend(shortlist)
              .setIndex(index)
              .start();
        }
      });
      recommendContainer.addView(row);
    }
  }

  /**
   * Fetches the recommendations for one language code, "eng" or "chi".
   */
  public static class RecommendRequest extends RetrofitSpiceRequest<RecommendJson, ApiInterface> {
    private final String lang;

    public RecommendRequest(String lang) {
      super(RecommendJson.class, ApiInterface.class);
      this.lang = lang;
    }

    @Override
    public RecommendJson loadDataFromNetwork() throws Exception {
      return getService().recommend(lang);
    }
  }

  /**
   * Takes no parameters; the feed is the same whatever the language.
   */
  public static class WeatherRequest extends RetrofitSpiceRequest<WeatherJson, ApiInterface> {
    public WeatherRequest() {
      super(WeatherJson.class, ApiInterface.class);
    }

    @Override
    public WeatherJson loadDataFromNetwork() throws Exception {
      return getService().weather();
    }
  }

  /** Answers that come after the page is gone are dropped. */
  public class RecommendListener implements RequestListener<RecommendJson> {
    /**
     * A failure is only logged, and the container keeps whatever rows it had.
     */
    @Override
    public void onRequestFailure(SpiceException e) {
      Log.e("HomeFragment", "RecommendJson req fail!");
    }

    @Override
    public void onRequestSuccess(RecommendJson result) {
      // An answer without an item list is ignored, like an answer that arrives after the view is
      // gone.
      if (getView() != null && result != null && result.items != null) {
        showRecommendations(result.items);
      }
    }
  }

  /**
   * Drops answers once the view is gone or when the result is null; a failure is only logged.
   */
  public class WeatherListener implements RequestListener<WeatherJson> {
    @Override
    public void onRequestFailure(SpiceException e) {
      Log.e("HomeFragment", "WeatherJson req fail!");
    }

    @Override
    public void onRequestSuccess(WeatherJson result) {
      if (getView() != null && result != null) {
        showWeather(result);
      }
    }
  }
}
