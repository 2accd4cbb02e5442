/*
 * Hosts the app's main screen: a toolbar, a navigation drawer whose rows a RecyclerView draws from
 * an inflated drawer menu, and one fragment container whose content is swapped as the user
 * navigates. After the subclass binds the views, it calls handleStartupIntent and then init; init
 * shows the home fragment, wires the drawer and may jump straight to settings. Drawer taps go from
 * MenuItemViewHolder to onNavigationItemSelected and navigateTo, which replace the page and keep
 * the adapter's highlighted row in step with it. Startup also sends a version check and a
 * special-notification request, whose listeners may show a force-update dialog or a fading
 * overlay.
 */
package hk.org.brareto.onthego.controller.page.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.squareup.picasso.Picasso;

import hk.org.brareto.onthego.controller.BaseActivity;
import hk.org.brareto.onthego.controller.OnTheGoApplication;
import hk.org.brareto.onthego.controller.service.BackgroundAudioService;
import hk.org.brareto.onthego.controller.service.CancelNotificationService_;
import hk.org.brareto.onthego.model.CheckVersionXml;
import hk.org.brareto.onthego.model.SpecialNotificationJson;
import hk.org.brareto.onthego.model.Version;
import hk.brareto.fwRTHK01.R;

import java.util.Locale;

import unnamed.AnalyticsTracker;
import unnamed.AppStoreFactory;
import unnamed.AppStoreFragment;
import unnamed.CheckVersionRequest;
import unnamed.ContentFragment;
import unnamed.EverywhereFactory;
import unnamed.EverywhereFragment;
import com.octo.android.robospice.request.listener.RequestListener;
import unnamed.ForceUpdateDialogFactory;
import unnamed.ForceUpdateDialogFragment;
import unnamed.HomeFragment;
import unnamed.HomeFragmentFactory;
import unnamed.LegacyLocaleHelper;
import unnamed.LocaleHelper;
import com.squareup.picasso.Callback;
import unnamed.PlaybackCallbacks;
import unnamed.QuitAppDialogFragment;
import unnamed.SettingFragment;
import unnamed.SettingFragmentFactory;
import unnamed.SpecialNotificationRequest;
import unnamed.ViewUtils;
import unnamed.WebPageFactory;
import unnamed.WebPageFragment;

/**
 * The activity is its own navigation and playback listener: the drawer adapter and the playback
 * controller both receive it.
 */
public class MainActivity extends BaseActivity implements
        PlaybackCallbacks,
        NavigationView.OnNavigationItemSelectedListener {
    //init
    public int initialPage;

    //views
    public Toolbar toolbar;
    /**
     * Hidden by init and returned by getTabLayout.
     */
    public TabLayout tabs;

    public DrawerLayout drawer_layout;
    public NavigationView nav_view;

    public RecyclerView drawer_recycler_view;

    /**
     * Overlay for the special notification; showSpecialNotification fades it in, and its close
     * button fades it out and then hides it.
     */
    public FrameLayout snContainer;

    /**
     * Custom title view that init adds to the toolbar. It replaces the action bar title, which
     * init turns off, and is blanked before each page change.
     */
    public TextView toolbarTitle;
    
    //service
    public PlaybackCallbacks.PlaybackController backgroundAudioController = null;

    /**
     * Created in setupDrawer; the methods that update the drawer selection rely on init having run
     * first.
     */
    public DrawerMenuAdapter drawerAdapter;

    /**
     * Called from onViewChanged after the injected view fields are bound, so toolbar, tabs, drawer
     * and overlay are all set by now.
     */
    public void init() {
        setSupportActionBar(toolbar);
        tabs.setVisibility(View.GONE);

        // Inflated with no parent, so the root's layout params are only resolved when the view is
        // added to the toolbar.
        View toolbarView = getLayoutInflater().inflate(R.layout.action_view_toolbar_item, null);
        toolbarTitle = (TextView) toolbarView.findViewById(R.id.toolbar_title);
        toolbar.addView(toolbarView);

        ViewUtils.prepareView(toolbarTitle, this);


        ActionBar actionBar = getSupportActionBar();
        // The built-in title is turned off so that only toolbarTitle shows text.
        actionBar.setDisplayShowTitleEnabled(false);

        // Start with Home
        HomeFragment homeFragment = HomeFragmentFactory.builder().build();
        // No back-stack entry is added, so home is the base page, and Back on it reaches the quit
        // dialog in onBackPressed.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, homeFragment)
                .commit();

        setupDrawer();
        // initialPage comes from the "page" extra read by the subclass and stays 0 when that extra
        // is absent, so only the settings id opens settings at start.
        if (initialPage == R.id.setting) {
            openSettings();
        }
    }

    public final void setupDrawer() {

        // The toggle ties opening and closing the drawer to the toolbar's navigation button;
        // syncState aligns its indicator with the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer_layout.setDrawerListener(toggle);
        toggle.syncState();

        // Set after the toggle is synced, so the toolbar shows this icon rather than the toggle's
        // default indicator.
        toolbar.setNavigationIcon(R.drawable.btn_menu);

        // nav_view gets the activity as its listener, but the visible rows come from the
        // RecyclerView below, whose holders call the same onNavigationItemSelected.
        nav_view.setNavigationItemSelectedListener(this);


        // drawer recycler view
        MenuBuilder menu = new MenuBuilder(this);
        // The drawer menu is inflated into a standalone MenuBuilder that is not attached to
        // nav_view here; it serves only as the adapter's data.
        getMenuInflater().inflate(R.menu.drawer, menu);
        drawerAdapter = new DrawerMenuAdapter(menu);
        drawerAdapter.setItemListener(this);

        drawer_recycler_view.setLayoutManager(new LinearLayoutManager(this));
        drawer_recycler_view.setAdapter(drawerAdapter);


        // Index 0 is the first menu item, not the header row. selectPosition throws if the menu is
        // empty.
        drawerAdapter.selectPosition(0);

    }

    /**
     * Reached from the drawer header's settings button and from init when the start page is
     * settings. If settings already fills the container, only the drawer is closed.
     */
    public final void openSettings() {

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The cast requires every fragment placed in the container to be a ContentFragment. A null
        // fragment, meaning nothing is shown yet, also leads to opening settings.
        if (fragment == null || R.id.setting != ((ContentFragment) fragment).getNavigationId()) {
            toolbarTitle.setText("");
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Pops back-stack entries, re-reading the count on each pass, before settings is
            // pushed.
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                fragmentManager.popBackStackImmediate();
            }

            SettingFragment settingFragment = SettingFragmentFactory.builder().build();
            // Settings goes on the back stack so that Back returns to the page underneath, after
            // which onBackPressed highlights that page's drawer row again.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, settingFragment)
                    .addToBackStack("setting")
                    .commit();
            setToolbarTitle(getString(R.string.setting__title));
            // Settings has no drawer row, so no row is highlighted while it is showing.
            drawerAdapter.clearSelection();
        }
        drawer_layout.closeDrawer(GravityCompat.START);
    }

    public void setToolbarTitle(String title) {
        toolbarTitle.setText(title);

    }

    public TabLayout getTabLayout() {
        return tabs;
    }

    /**
     * Back first closes an open drawer, then pops one page, and on the base page asks whether to
     * quit.
     */
    @Override
    public void onBackPressed() {


        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START);
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
                // The fragment revealed by the pop decides which drawer row is highlighted.
                // Special items have no page of their own and are skipped.
                ContentFragment f = (ContentFragment)fragmentManager.findFragmentById(R.id.fragment_container);
                if (!isSpecialNavItem(f.getNavigationId())) {
                    drawerAdapter.selectItemById(f.getNavigationId());
                }
            } else {

                QuitAppDialogFragment dialog = new QuitAppDialogFragment();
                dialog.setListener(new QuitAppDialogFragment.Listener() {
                    @Override
                    public void onPositiveClick() {
                        // Confirming the quit sends the "reset" action to the background audio
                        // service before the default back behaviour finishes the activity.
                        Intent backgroundAudioService = new Intent(MainActivity.this, BackgroundAudioService.class);
                        backgroundAudioService.setAction("reset");
                        startService(backgroundAudioService);
                        // MainActivity.super is needed because this runs inside the anonymous
                        // listener; a plain call would reach this override and show the dialog
                        // again.
                        MainActivity.super.onBackPressed();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
                dialog.show(getSupportFragmentManager(), "QuitAppDialogFragment");
            }

        }
    }

    @Override
    public void onCreate(Bundle b) {
        // Runs inside the subclass's onCreate, after preferences are injected and before the
        // layout is set, so no view field is usable here.
        super.onCreate(b);

        //instantiate PlaybackController
        backgroundAudioController = new PlaybackCallbacks.PlaybackController(this);

        // Binding here and unbinding in onDestroy keeps the controller attached for the whole life
        // of the activity.
        backgroundAudioController.bind();
        // Cancel notifications below Android O
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(new Intent(this, CancelNotificationService_.class));
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (backgroundAudioController != null)
            backgroundAudioController.unbind();
    }

    /**
     * Called by the drawer row holders with a menu item. Choosing the page already shown only
     * closes the drawer and does not rebuild the page.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // prevents going to same page
        int currFragmentId = ((ContentFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getNavigationId();
        if (itemId == currFragmentId) {
            drawer_layout.closeDrawer(GravityCompat.START);
            return true;
        }

        // navigateTo returns normally even after the language switch finishes the activity, so the
        // drawer is still closed below.
        navigateTo(itemId);

        // Language, share and sticker items leave the current page in place or restart the
        // activity, so the highlight stays where it is.
        if (!isSpecialNavItem(itemId)) {
            drawerAdapter.selectItemById(itemId);
        }

        drawer_layout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * These three items trigger an action instead of showing a page in the container, so they
     * never become the highlighted row.
     */
    public final boolean isSpecialNavItem(int itemId) {
        return itemId == R.id.nav_switch_lang
                || itemId == R.id.nav_share_app
                || itemId == R.id.nav_stickers;
    }

    /**
     * Maps a drawer item id to an action. Most ids replace the container with a page, language
     * restarts the activity, and share and stickers launch outside intents. An unknown id only
     * resets the title and pops the back stack.
     */
    public final void navigateTo(int itemId) {

        // Share and stickers open other apps over this one, so the current page, title and back
        // stack are kept for when the user returns.
        if ((itemId != R.id.nav_share_app) && (itemId != R.id.nav_stickers)) {
            toolbarTitle.setText("");
            FragmentManager fragmentManager = getSupportFragmentManager();
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                fragmentManager.popBackStackImmediate();
            }
        }

        if (itemId == R.id.nav_home) {

            HomeFragment homeFragment = HomeFragmentFactory.builder().build();
            // Placed without a back-stack entry, as in init, so home becomes the base page again.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, homeFragment)
                    .commit();
        }
        else if (itemId == R.id.nav_switch_lang) {
            // switchLanguage flips the stored language and the locale; the activity is then
            // started again so that its views are rebuilt in the new locale.
            switchLanguage();


            // restart activity
            Intent intent = new Intent(this, MainActivity_.class);
            startActivity(intent);
            finish();
            // Returns at once, since this activity is finishing and there is no page to show.
            return;
        } else if (itemId == R.id.nav_rthk_everywhere) {
            EverywhereFragment everywhereFragment = EverywhereFactory.builder().build();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, everywhereFragment)
                    .addToBackStack("everywhere")
                    .commit();
        } else if (itemId == R.id.nav_stickers) {
            // The link opens in whichever app handles ACTION_VIEW for it; startActivity throws
            // ActivityNotFoundException if no app does.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://content.example/apps/otg2016/sticker/"));
            startActivity(i);

            // track
            AnalyticsTracker.trackEvent("Whatsapp Sticker",
                    "Whatsapp Sticker",
                    "/whatsappsticker/%1$s", preferences.language().get());
        } else if (itemId == R.id.nav_share_app) {
            // A plain-text ACTION_SEND lets the user choose any sharing app; the page and back
            // stack stay as they were.
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://www.portal.example/otg");
            startActivity(sharingIntent);

            // track
            AnalyticsTracker.trackEvent("Share",
                    "Share",
                    "/share/sharethisapp/%1$s", preferences.language().get());
        } else if (itemId == R.id.nav_rthk_app_store) {
            AppStoreFragment appStoreFragment = AppStoreFactory.builder().build();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, appStoreFragment)
                    .addToBackStack("appStore")
                    .commit();
        } else if (itemId == R.id.nav_about) {

            String url;
            if (getPreferences().language().get().equals("en")) {
                url = "https://api.example/apps/otg2016/about-android-2.2.2-eng.htm";
            } else {
                url = "https://api.example/apps/otg2016/about-android-2.2.2-chi.htm";
            }

            WebPageFactory.Builder b = WebPageFactory.builder();
            b.navigationId(R.id.nav_about);
            b.title(getString(R.string.about__title));
            b.url(url);
            WebPageFragment fragment = b.build();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack("about")
                    .commit();
            // The toolbar title is set here directly, because commit only schedules the
            // transaction and does not run it at once.
            setToolbarTitle(getString(R.string.about__title));
        } else if (itemId == R.id.nav_copyright) {
            String url;
            if (getPreferences().language().get().equals("en")) {
                url = "https://api.example/apps/otg2016/copyright-android-eng.htm";
            } else {
                url = "https://api.example/apps/otg2016/copyright-android-chi.htm";
            }

            WebPageFactory.Builder b = WebPageFactory.builder();
            b.navigationId(R.id.nav_copyright);
            b.title(getString(R.string.copyright__title));
            b.url(url);
            WebPageFragment fragment = b.build();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack("copyright")
                    .commit();

            setToolbarTitle(getString(R.string.copyright__title));
        } else if (itemId == R.id.nav_privacy) {
            String url;
            if (getPreferences().language().get().equals("en")) {
                url = "https://api.example/apps/otg2016/privacy-android-eng.htm";
            } else {
                url = "https://api.example/apps/otg2016/privacy-android-chi.htm";
            }

            WebPageFactory.Builder b = WebPageFactory.builder();
            b.navigationId(R.id.nav_privacy);
            b.title(getString(R.string.privacy__title));
            b.url(url);
            WebPageFragment fragment = b.build();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack("privacy")
                    .commit();

            setToolbarTitle(getString(R.string.privacy__title));
        }
    }

    /**
     * Called from onViewChanged before init, so both network requests are queued before the home
     * page exists. Their listeners may run later and show dialogs or the overlay.
     */
    public void handleStartupIntent() {

        //notification permission for API 33
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // The request code 1 is not handled anywhere in this class.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED){
                // On Android 13 and later, the notification permission is requested at each
                // startup where it is found denied.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);

            }
        }


        // CheckVersionListener compares the response with the app's own version and may force an
        // update.
        getSpiceManager().execute(new CheckVersionRequest(), new CheckVersionListener());

        // The notification request uses three-letter codes: a stored "zh" maps to "chi", and every
        // other value, including "en", maps to "eng".
        String lang = "eng";
        if (this.preferences.language().get().equals("zh")) {
            lang = "chi";
        }
        getSpiceManager().execute(new SpecialNotificationRequest(lang), new SpecialNotificationListener());


        // Only a push payload, which carries a title, opens PushPopUpActivity. Its other missing
        // keys are passed on as null strings.
        Bundle b = getIntent().getExtras();
        if (b != null && b.getString("title") != null) {
            Intent intent = new Intent(MainActivity.this, PushPopUpActivity.class);
            intent.putExtra("title", b.getString("title"));
            intent.putExtra("message", b.getString("body"));
            intent.putExtra("image", b.getString("image"));
            intent.putExtra("ch_icon", b.getString("ch_icon"));

            startActivity(intent);


        }

    }

    /**
     * Toggles the language: a stored "en" becomes Chinese and any other stored value becomes
     * English, so repeated calls alternate between the two.
     */
    public final void switchLanguage() {

        Resources resources = getApplicationContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        switch (preferences.language().get()) {
            case "en":
                config.locale = Locale.CHINESE;
                preferences.edit().language().put("zh").apply();
                break;
            default:
                config.locale = Locale.ENGLISH;
                preferences.edit().language().put("en").apply();
        }

        // Applies the new locale to the application's resources at once, before the locale helpers
        // run.
        resources.updateConfiguration(config, dm);

        // An availability check on the application picks which of the two locale helpers runs;
        // both are called the same way, reset and then refresh.
        if (OnTheGoApplication.isHuaweiAvailable(this)) {
            LocaleHelper.reset(this);
            LocaleHelper.refresh(this);
        } else {
            LegacyLocaleHelper.reset(this);
            LegacyLocaleHelper.refresh(this);
        }
    }

    /**
     * Holds one drawer menu row. Positions are shifted by one because row 0 is the header, so the
     * menu index is the layout position minus 1.
     */
    public class MenuItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View itemView;
        public TextView titleView;
        public NavigationView.OnNavigationItemSelectedListener itemListener;
        public Menu menu;

        public MenuItemViewHolder(View view, NavigationView.OnNavigationItemSelectedListener itemListener, Menu menu) {
            super(view);

            this.itemListener = itemListener;
            this.menu = menu;
            titleView = (TextView) view.findViewById(R.id.title);
            view.setOnClickListener(this);

            this.itemView = view;
        }

        @Override
        public void onClick(View view) {
            // Example: tapping the row at layout position 3 sends menu item 2 to the listener.
            if (itemListener != null) itemListener.onNavigationItemSelected(menu.getItem(getLayoutPosition() - 1));
        }

        public void bind(MenuItem menuItem) {
            titleView.setText(menuItem.getTitle());

            ViewUtils.describeView(titleView, menuItem.getTitle().toString());

            // The row is highlighted when its menu index equals the adapter's selected index; a
            // selection of -1 matches no row.
            if (drawerAdapter.getSelectedPosition() == getLayoutPosition() - 1) {
                itemView.setSelected(true);
            } else {
                itemView.setSelected(false);
            }

            // Only the dragStart item's row gets the extra preparation from ViewUtils.
            if (menuItem.getItemId() == R.id.dragStart) {
                ViewUtils.prepareView(itemView, MainActivity.this);
            }
        }
    }

    /**
     * Adapter row 0 of the drawer, holding a settings button and a version label.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public ImageButton settingButton;
        public TextView versionText;

        public HeaderViewHolder(View view) {
            super(view);
            settingButton = view.findViewById(R.id.setting);
            versionText = view.findViewById(R.id.version);
        }

        public void bindHeader() {
            // Set on every bind; each listener installed calls openSettings.
            settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSettings();
                }
            });

            // The version shown is the same hard-coded string that CheckVersionListener compares
            // against.
            versionText.setText(getString(R.string.drawer__version, "2.2.2"));
        }

    }

    // Adapter for RecyclerView of the drawer
    public class DrawerMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Handed to each menu row holder when it is created, so it must be set before the
         * RecyclerView first creates rows, as setupDrawer does.
         */
        public NavigationView.OnNavigationItemSelectedListener itemListener;
        public Menu menu;
        /**
         * Menu index of the highlighted row, not its adapter position; -1 means no row is
         * highlighted.
         */
        public int selectedPosition = -1;

        public DrawerMenuAdapter(Menu menu) {
            this.menu = menu;
        }

        /**
         * Used when a page without a drawer row, such as settings, is shown.
         */
        public void clearSelection() {
            selectedPosition = -1;
            notifyDataSetChanged();
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public void setItemListener(NavigationView.OnNavigationItemSelectedListener itemListener) {
            this.itemListener = itemListener;
        }

        /**
         * Rejects indices outside the menu, so on an empty menu even 0 throws. Each accepted call
         * rebinds every row.
         */
        public void selectPosition(int position) {

            if (position < 0 || position >= menu.size()) {
                throw new IllegalArgumentException("Cannot find the menu item");
            }

            selectedPosition = position;
            notifyDataSetChanged();
        }

        /**
         * Searches the menu in order for the first item with this id. It throws
         * IllegalArgumentException when none matches, which is why callers skip special items.
         */
        public void selectItemById(int id) {

            boolean found = false;
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() == id) {
                    selectedPosition = i;
                    notifyDataSetChanged();
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new IllegalArgumentException("Cannot find the menu item");
            }
        }

        @Override
        public int getItemCount() {
            // Adds one row for the header, so a menu of 8 items gives 9 rows.
            return menu.size() + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            int type = holder.getItemViewType();
            switch (type) {
                case 0: {
                    HeaderViewHolder h = (HeaderViewHolder) holder;
                    h.bindHeader();
                    break;
                }
                case 1: {
                    // Row positions 1 to size map to menu indices 0 to size-1.
                    MenuItem menuItem = menu.getItem(position - 1);
                    MenuItemViewHolder h = (MenuItemViewHolder) holder;
                    h.bind(menuItem);
                    break;
                }
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            switch (viewType) {
                case 0: {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_header, parent, false);
                    return new HeaderViewHolder(itemView);
                }
                case 1: {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drawer, parent, false);
                    return new MenuItemViewHolder(itemView, itemListener, menu);
                }
            }

            // getItemViewType returns only 0 or 1, so only another view type reaches this throw.
            throw new IllegalStateException("Invalid view type");
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the header and type 1 a menu row; both switches above depend on these two
            // values.
            if (position == 0) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Receives the version-check response; a failure is only logged and the app carries on.
     */
    public class CheckVersionListener implements RequestListener<CheckVersionXml> {

        @Override
        public void onRequestFailure(SpiceException e) {
            Log.e("MainActivity", "CheckVersionXml req fail!");
        }

        @Override
        public void onRequestSuccess(CheckVersionXml checkVersionXml) {


            try {
                Version appVersion = new Version("2.2.2");
                // Example: a required version newer than the app's own (compareTo > 0) shows the
                // blocking dialog, while an equal or older version skips it.
                Version requiredVersion = new Version(checkVersionXml.android.version);
                if (requiredVersion.compareTo(appVersion) > 0) {
                    // force update
                    String message;
                    if (MainActivity.this.preferences.language().get().equals("en")) {
                        message = checkVersionXml.messageEn;
                    } else {
                        message = checkVersionXml.messageZh;
                    }
                    ForceUpdateDialogFactory.Builder builder = ForceUpdateDialogFactory.builder();
                    builder.message(message);
                    ForceUpdateDialogFragment dialog = builder.build();
                    // Both dialog buttons finish the activity; the positive one first opens the
                    // store listing.
                    dialog.setListener(new ForceUpdateDialogFragment.Listener() {
                        @Override
                        public void onPositiveClick() {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID"));
                            startActivity(i);
                            finish();
                        }

                        @Override
                        public void onNegativeClick() {
                            finish();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "ForceUpdateDialog");
                }

                // The show limits from the response are saved whether or not an update is forced,
                // unless an exception above ended the block.
                preferences.edit().newsShowLimit()
                        .put(checkVersionXml.newsShowLimit)
                        .podcastShowLimit()
                        .put(checkVersionXml.podcastShowLimit)
                        .apply();
            } catch (Exception e) {
                // Any exception from version parsing, the dialog or saving is logged here and not
                // passed on.
                Log.e("MainActivity", "onRequestSuccess: ", e);
            }


        }
    }

    /**
     * Shows the server's special notification once for each message id and language.
     */
    public class SpecialNotificationListener implements RequestListener<SpecialNotificationJson> {

        @Override
        public void onRequestFailure(SpiceException e) {
            Log.e("MainActivity", "SpecialNotificationRequestListener req fail!");
        }

        @Override
        public void onRequestSuccess(SpecialNotificationJson specialNotificationJson) {

            try {
                // The response can arrive after the activity has begun finishing; the overlay is
                // then skipped.
                if (MainActivity.this.isFinishing())
                    return;

                // Both title and message are required. If either is null or empty, the
                // notification is dropped without its id being recorded.
                if (TextUtils.isEmpty(specialNotificationJson.title) || TextUtils.isEmpty(specialNotificationJson.message))
                    return;

                if (MainActivity.this.preferences.language().get().equals("en")) {
                    // The message id is stored per language before the overlay is shown; a
                    // message whose id is already stored was shown before and is skipped.
                    if (MainActivity.this.preferences.specialNotificationIdEn().get() == specialNotificationJson.messageId)
                        return;
                    MainActivity.this.preferences.specialNotificationIdEn()
                            .put(specialNotificationJson.messageId);
                } else {
                    if (MainActivity.this.preferences.specialNotificationIdZh().get() == specialNotificationJson.messageId)
                        return;
                    MainActivity.this.preferences.specialNotificationIdZh()
                            .put(specialNotificationJson.messageId);

                }
                // Runs only after the id has been recorded, so an error while showing does not
                // lead to a retry for that id.
                MainActivity.this.showSpecialNotification(specialNotificationJson);
            } catch (Exception e) {
                Log.e("MainActivity", "onRequestSuccess: ", e);
            }


        }
    }

    /**
     * Fills the overlay and fades it in above the drawer. The drawer's content stays hidden from
     * accessibility services until the overlay is closed.
     */
    public void showSpecialNotification(SpecialNotificationJson snJSON) {


        // Hides the drawer and its descendants from accessibility so that screen readers reach
        // only the overlay; this is set back to YES when the fade-out ends.
        this.drawer_layout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeInAnimation.setDuration(200);
        // The 200 ms fade-in uses a decelerating curve; the fade-out on close is a faster 80 ms
        // accelerating one.
        this.snContainer.startAnimation(fadeInAnimation);
        this.snContainer.setVisibility(View.VISIBLE);
        // The overlay is announced as soon as it appears.
        this.snContainer.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        // If the ch_icon image fails to load, its view is hidden; a successful load needs no
        // further step.
        Picasso.get().load(snJSON.ch_icon).into((ImageView) this.snContainer.findViewById(R.id.snCHImageView), new Callback() {
            @Override
            public void onError(Exception e) {
                MainActivity.this.snContainer.findViewById(R.id.snCHImageView).setVisibility(View.GONE);
            }

            @Override
            public void onSuccess() {

            }
        });
        // The progress bar is hidden only when the main image loads; after an error it stays
        // visible.
        Picasso.get().load(snJSON.image).into((ImageView) this.snContainer.findViewById(R.id.snImageView), new Callback() {
            @Override
            public void onSuccess() {
                MainActivity.this.snContainer.findViewById(R.id.snProgressBar).setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {

            }
        });
        TextView titleTextView = (TextView) this.snContainer.findViewById(R.id.titleTextView);
        // The title is never empty here, because the listener already rejected empty titles.
        if (snJSON.title.isEmpty()) {
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setText(snJSON.title);
        }
        ((TextView) this.snContainer.findViewById(R.id.descTextView)).setText(snJSON.message);
        // The container stays VISIBLE during the fade-out and is hidden only in onAnimationEnd, so
        // the animation can be seen.
        this.snContainer.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
                fadeOutAnimation.setDuration(80);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        MainActivity.this.snContainer.setVisibility(View.GONE);
                        MainActivity.this.drawer_layout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                MainActivity.this.snContainer.startAnimation(fadeOutAnimation);
            }
        });
    }

    @Override
    public void controlPlayback() {
        // Forwards to the controller created and bound in onCreate.
        backgroundAudioController.controlPlayback();
    }
    @Override
    public void onBackgroundAudioServiceStatusUpdated(Message msg) {
    }

    /**
     * Exceptions reported by the audio service are only logged.
     */
    @Override
    public void onBackgroundAudioServiceException(Message msg) {
        Log.e("MainActivity", "onBackgroundAudioServiceException() called with: msg = [" + msg + "]");
    }
}
