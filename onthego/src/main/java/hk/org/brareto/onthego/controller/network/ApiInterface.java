package hk.org.brareto.onthego.controller.network;

import hk.org.brareto.onthego.model.AppStoreXml;
import hk.org.brareto.onthego.model.CheckVersionXml;
import hk.org.brareto.onthego.model.LiveRadioProgrammeXml;
import hk.org.brareto.onthego.model.NewsDetailJson;
import hk.org.brareto.onthego.model.NewsListJson;
import hk.org.brareto.onthego.model.PodcastCategoriesJson;
import hk.org.brareto.onthego.model.PodcastEpisodesXml;
import hk.org.brareto.onthego.model.PodcastFeedXml;
import hk.org.brareto.onthego.model.PodcastListJson;
import hk.org.brareto.onthego.model.RadioLiveXml;
import hk.org.brareto.onthego.model.RecommendJson;
import hk.org.brareto.onthego.model.ScheduleXml;
import hk.org.brareto.onthego.model.SharingCategoriesJson;
import hk.org.brareto.onthego.model.SharingCategoryItemsJson;
import hk.org.brareto.onthego.model.SpecialNotificationJson;
import hk.org.brareto.onthego.model.WeatherJson;

import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

public interface ApiInterface {

    /**
     * {lang} is replaced by the argument, so appStore("en") requests .../broadcasterapps/en.xml.
     */
    @GET("//apiw01.broadcaster.example/apps/broadcasterapps/{lang}.xml")
    @Headers({"Cache-Control: no-store"})
    AppStoreXml appStore(@Path("lang") String lang);

    /**
     * Two placeholders build the file name: categoryPodcast("music", 2) asks for
     * .../json/music.2.json, with the int page written in decimal.
     */
    @GET("//podcast.broadcaster.example/podcast/ws/json/{category}.{page}.json")
    @Headers({"Cache-Control: no-store"})
    PodcastListJson categoryPodcast(@Path("category") String category, @Path("page") int page);

    @GET("//apiw01.broadcaster.example/apps/otg2016/checkversion.xml")
    @Headers({"Cache-Control: no-store"})
    CheckVersionXml checkVersion();

    /**
     * Always fetches page 1 of the feature list for the given language.
     */
    @GET("//podcast.broadcaster.example/podcast/ws/json/feature_{lang}.1.json")
    @Headers({"Cache-Control: no-store"})
    PodcastListJson featuredPodcast(@Path("lang") String lang);

    /**
     * These methods return Observable, unlike the others, which return the model type
     * directly.
     */
    @GET("//apip01.broadcaster.example/assets/schedule/radio_live_otg_v4.xml")
    @Headers({"Cache-Control: no-store"})
    Observable<LiveRadioProgrammeXml> liveRadioProgramme();

    /**
     * newsDetail and newsList differ only in folder and file prefix; id selects one JSON file, so
     * newsDetail("123") reads newsDetail_123.json.
     */
    @GET("//news.broadcaster.example/broadcaster/webpageCache/mobileAppJson/mobileNewsDetail/newsDetail_{id}.json")
    @Headers({"Cache-Control: no-store"})
    NewsDetailJson newsDetail(@Path("id") String id);

    @GET("//news.broadcaster.example/broadcaster/webpageCache/mobileAppJson/mobileNewsList/newsList_{id}.json")
    @Headers({"Cache-Control: no-store"})
    NewsListJson newsList(@Path("id") String id);

    @GET("//podcast.broadcaster.example/podcast/ws/otg2016/feeds.php?action=suggest")
    @Headers({"Cache-Control: no-store"})
    String[] podcastAutoCompleteJson(@Query("lang") String lang, @Query("keyword") String keyword);

    @GET("//podcast.broadcaster.example/podcast/ws/json/categories_{lang}.json")
    @Headers({"Cache-Control: no-store"})
    PodcastCategoriesJson podcastCategories(@Path("lang") String lang);

    /**
     * file names a path under /podcast/, so the caller supplies the whole remaining file name,
     * including its extension.
     */
    @GET("//podcast.broadcaster.example/podcast/{file}")
    @Headers({"Cache-Control: no-store"})
    PodcastFeedXml podcastFeed(@Path("file") String file);

    /**
     * The same feeds.php script serves suggestions, episode search (se) and programme search (sp).
     * Only the action value and the result type differ: episodes come back as XML and programmes
     * as JSON.
     */
    @GET("//podcast.broadcaster.example/podcast/ws/otg2016/feeds.php?action=se")
    @Headers({"Cache-Control: no-store"})
    PodcastEpisodesXml podcastSearchEpisode(@Query("lang") String lang, @Query("keyword") String keyword);

    @GET("//podcast.broadcaster.example/podcast/ws/otg2016/feeds.php?action=sp")
    @Headers({"Cache-Control: no-store"})
    PodcastListJson podcastSearchProgramme(@Query("lang") String lang, @Query("keyword") String keyword);

    @GET("//apiw01.broadcaster.example/apps/otg2016/keyword_podcast_top_{lang}.json")
    @Headers({"Cache-Control: no-store"})
    String[] podcastTopKeywordJson(@Path("lang") String lang);

    /**
     * radioLive and radioLiveTest differ only by the _test suffix, so channel "x" gives
     * livexandroid.xml or livexandroid_test.xml.
     */
    @GET("//apiw01.broadcaster.example/apps/otg2016/live{channel}android.xml")
    @Headers({"Cache-Control: no-store"})
    RadioLiveXml radioLive(@Path("channel") String channel);

    @GET("//apiw01.broadcaster.example/apps/otg2016/live{channel}android_test.xml")
    @Headers({"Cache-Control: no-store"})
    RadioLiveXml radioLiveTest(@Path("channel") String channel);

    @GET("//apiw01.broadcaster.example/apps/otg2016/recommend_{lang}.json")
    @Headers({"Cache-Control: no-store"})
    RecommendJson recommend(@Path("lang") String lang);

    /**
     * Returns an Observable like liveRadioProgramme; for channel c the file is
     * broadcaster_c_schedule_24hr.xml.
     */
    @GET("//apip01.broadcaster.example/assets/schedule/broadcaster_{channel}_schedule_24hr.xml")
    @Headers({"Cache-Control: no-store"})
    Observable<ScheduleXml> schedule(@Path("channel") String channel);

    @GET("//apiw01.broadcaster.example/apps/otg2016/sharing/categories.json")
    @Headers({"Cache-Control: no-store"})
    Observable<SharingCategoriesJson> sharingCategories();

    @GET("//apiw01.broadcaster.example/apps/otg2016/sharing/{id}.json")
    @Headers({"Cache-Control: no-store"})
    Observable<SharingCategoryItemsJson> sharingCategoryItems(@Path("id") String id);

    @GET("//apiw01.broadcaster.example/apps/otg2016/photonotification-{lang}.json")
    @Headers({"Cache-Control: no-store"})
    SpecialNotificationJson specialNotification(@Path("lang") String lang);

    @GET("//apiw01.broadcaster.example/apps/otg2016/weather.json")
    @Headers({"Cache-Control: no-store"})
    WeatherJson weather();
}
