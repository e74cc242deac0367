/*
 * Sets up the main screen: a ViewPager of four tab fragments linked to a TabLayout, plus a banner
 * ad in a container below for users who are not pro at start. Other screens steer it through the
 * app event bus, which it listens to only between onStart and onStop. Those events hide or restore
 * the banner, show messages, open the upgrade sheet, or start a purchase or a rewarded ad.
 * TabsAdapter makes sure a page that is shown before its view exists still gets its visible hint.
 */
package cyralin.palette;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.Subscribe;

import app.collections.CollectionsFragment;
import app.favourite.FavouritesFragment;
import app.locale.LocaleHelper;
import app.palette.util.AdLoadedEvent;
import app.palette.util.BeenProEvent2;
import app.palette.util.HideBannerAdEvent;
import app.palette.util.PaletteUtils;
import app.palette.util.ProEvent;
import app.palette.util.ShowBannerAdEvent;
import app.palette.util.ShowMessageEvent;
import app.palette.util.ShowRewardedAdEvent;
import app.palette.util.UpgradeToProEvent;
import app.photos.PopularFragment;
import photograph.AddPhotographFragment;
import ui.BaseActivity;
import util.ProStatusEvent;
import util.ProUpdateEvent;

/**
 * The start screen: Popular, Add photo, Favourites and Collections tabs, and a banner below them
 * for users who are not pro.
 */
public class MainActivity extends BaseActivity {
    /**
     * Selected favourites sub-tab (0 photos, 1 colours, 2 palettes).
     */
    public static int favouriteType = 0;
    /**
     * Selected collections sub-tab (0 colours, 1 palettes).
     */
    public static int collectionType = 0;

    private PaletteUtils helper;
    private FrameLayout adContainer;
    /**
     * Stays null when the user was pro at creation, which is why it is null-checked before pause,
     * resume and destroy.
     */
    private AdView adView;

    @Override
    protected void attachBaseContext(Context base) {
        // The wrapped context makes inflated views use the app fonts.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        helper = new PaletteUtils(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        // all four pages stay alive, so their event bus subscribers keep their lists current
        viewPager.setOffscreenPageLimit(3);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        adContainer = findViewById(R.id.ad_view_container);
        // Checked once at creation; later changes to pro status reach this screen through events.
        if (PaletteUtils.isProUser()) {
            adContainer.setVisibility(View.GONE);
        } else {
            loadBannerAd();
        }
    }

    private void loadBannerAd() {
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_main_footer));
        adView.setAdSize(AdSize.BANNER);
        adContainer.addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // AdSize.BANNER is 50 dp tall, so subscribers receive 50.
                PaletteApplication.eventBus.post(new AdLoadedEvent(AdSize.BANNER.getHeight()));
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    private void hideBannerAd() {
        if (adView != null) {
            adView.pause();
        }
        adContainer.setVisibility(View.GONE);
    }

    /**
     * Sheets hide the banner while they are open.
     */
    @Subscribe
    public void onHideBannerAd(HideBannerAdEvent event) {
        hideBannerAd();
    }

    @Subscribe
    public void onShowBannerAd(ShowBannerAdEvent event) {
        // The container comes back only if a banner was created and the user is still not pro, so
        // a user who has become pro keeps it hidden.
        if (adView != null && !PaletteUtils.isProUser()) {
            adContainer.setVisibility(View.VISIBLE);
            adView.resume();
        }
    }

    @Subscribe
    public void onMessage(String message) {
        // Plain String posts use white as the colour and pass false for both flags, unlike
        // ShowMessageEvent.
        helper.showToastWithIcon(this, message, "#ffffff", false, false);
    }

    @Subscribe
    public void showMessage(ShowMessageEvent event) {
        helper.showToastWithIcon(this, event.getMessage(), event.getColor(), true, event.isSuccess());
    }

    @Subscribe
    public void onProEvent(ProEvent event) {
        // showUpgradeSheet, purchaseProUpgrade and showRewardedAd are inherited from BaseActivity;
        // this screen only forwards the events to them.
        showUpgradeSheet();
    }

    @Subscribe
    public void onUpgradeToProNow(UpgradeToProEvent event) {
        purchaseProUpgrade();
    }

    @Subscribe
    public void onShowRewardedAd(ShowRewardedAdEvent event) {
        showRewardedAd();
    }

    /**
     * A new pro user loses the banner, and the Add photo tab's upgrade button follows.
     */
    @Subscribe
    public void onProStatus(ProStatusEvent event) {
        hideBannerAd();
        PaletteApplication.eventBus.post(new ProUpdateEvent());
    }

    @Subscribe
    public void onBeenProHideAds(BeenProEvent2 event) {
        hideBannerAd();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so events posted while the screen is
        // stopped are not delivered here.
        PaletteApplication.eventBus.register(this);
    }

    @Override
    protected void onStop() {
        PaletteApplication.eventBus.unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            // Destroys the banner, if one was created, before the activity goes away.
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * The tabs load their data in setUserVisibleHint. A page that becomes the shown one before its
     * view exists is told again once the view is there.
     */
    private class TabsAdapter extends FragmentPagerAdapter {
        /**
         * Four titles make getCount return 4; getItem's default branch covers the last index, 3.
         */
        private final int[] titles = {R.string.tab_popular, R.string.tab_add_photo,
                R.string.tab_favourites, R.string.tab_collections};
        private Fragment shown;
        private Fragment waiting;

        TabsAdapter(FragmentManager fm) {
            // With this behaviour, super.setPrimaryItem calls setUserVisibleHint(true) on the new
            // page and setUserVisibleHint(false) on the old one.
            super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // A new fragment is made on each call; FragmentPagerAdapter calls getItem only when no
            // fragment exists yet for that position.
            switch (position) {
                case 0:
                    return new PopularFragment();
                case 1:
                    return new AddPhotographFragment();
                case 2:
                    return new FavouritesFragment();
                default:
                    return new CollectionsFragment();
            }
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Runs only when the shown page changes; a page that has no view yet is remembered in
            // waiting.
            if (object != shown) {
                shown = (Fragment) object;
                waiting = shown.getView() == null ? shown : null;
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            // super.finishUpdate runs the pending fragment transaction, which can create the
            // waiting page's view; only after that is the hint sent again. waiting is cleared
            // before the call, so the hint is sent only once.
            super.finishUpdate(container);
            if (waiting != null && waiting.getView() != null) {
                Fragment fragment = waiting;
                waiting = null;
                fragment.setUserVisibleHint(true);
            }
        }
    }
}
