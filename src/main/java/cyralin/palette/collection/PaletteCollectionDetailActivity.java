/*
 * Shows the palettes of one saved collection as a list, switching to an empty-state layout when it
 * has none, and shows a banner ad to users who are not pro. onCreate takes the collection from the
 * intent, or looks it up by the required id, and finishes if it has neither. It then fills the
 * list the adapter shares. Event-bus handlers, active only between onStart and onStop, reload the
 * list on collection updates and show or hide the banner. The banner is built only after the ad
 * container is laid out, and it is paused, resumed and destroyed along with the activity.
 */
package cyralin.palette.collection;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.List;

import app.collections.FavouritePaletteAdapter;

import app.locale.LocaleHelper;

import app.palette.util.BeenProEvent;
import app.palette.util.HideBannerAdEvent;
import app.palette.util.PaletteUtils;
import app.palette.util.ProEvent;
import app.palette.util.ShowBannerAdEvent;
import app.palette.util.ShowRewardedAdEvent;
import app.palette.util.UpdateCollectionEvent;
import app.palette.util.UpgradeToProEvent;

import org.greenrobot.eventbus.Subscribe;

import cyralin.palette.PaletteApplication;
import cyralin.palette.R;
import cyralin.palette.model.PaletteCollection;
import cyralin.palette.model.PaletteItem;

import ui.BaseActivity;

public class PaletteCollectionDetailActivity extends BaseActivity {

    /**
     * Comes from the intent or a lookup by collectionId, and is replaced on each
     * UpdateCollectionEvent.
     */
    private PaletteCollection collection;
    private FavouritePaletteAdapter adapter;
    /**
     * The adapter holds this same list instance, so reloadItems must change it in place; assigning
     * a new list after the adapter is built would leave the adapter showing the old one.
     */
    private ArrayList<PaletteItem> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private ImageView dataImage;
    private TextView dataSummary;
    /**
     * Is -1 when the extra is absent, which makes onCreate finish at once.
     */
    private long collectionId;
    /**
     * Stays null until loadBannerAd runs, which pro users never reach, so every use checks for
     * null first.
     */
    private AdView bannerAd;
    private FrameLayout adContainer;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Takes a View so it has the signature of a click handler, and goes back as the back key does.
     */
    public void back(View view) {
        super.onBackPressed();
    }

    @Subscribe
    public void onBeenProHideAds(BeenProEvent event) {
        // Hides only the ad view; the container keeps its visibility and the ad is not destroyed.
        refreshProStatus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_palette_collection_detail);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        PaletteUtils.logCustomEvent(this, "opened_palette_collection_detail_act", "PaletteCollectionDetailActivity");

        collection = (PaletteCollection) getIntent().getSerializableExtra("extra_palette_collection");
        collectionId = getIntent().getLongExtra("extra_palette_collection_id", -1);
        // The id is required even when a serialized collection came along, because later reloads
        // look the collection up by this id.
        if (collectionId == -1) {
            finish();
            return;
        }

        if (collection == null) {
            collection = PaletteUtils.findPaletteCollection(collectionId);
        }
        // A collection that is no longer stored finishes the activity too.
        if (collection == null) {
            finish();
            return;
        }

        if (getSupportActionBar() != null) {
            if (collection != null) {
                // The title is set on a 200 ms delayed post; collection is non-null by then, since
                // a null collection finished the activity above.
                mToolbar.postDelayed(this::updateTitle, 200);
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        dataImage = (ImageView) findViewById(R.id.data_image);
        dataSummary = (TextView) findViewById(R.id.data_summary);
        dataImage.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_format_color_fill).color(Color.WHITE).sizeDp(24));

        // The list is new and empty here, so the size check below always passes on create and
        // fills it.
        items = new ArrayList<>();
        adapter = new FavouritePaletteAdapter(this, items, collection.getId());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        if (items.size() == 0) {
            reloadItems();
        }

        // Posting waits until the container has been laid out, so getAdSize can read its real
        // width instead of zero.
        adContainer = findViewById(R.id.ad_view_container);
        adContainer.post(this::showBannerAdIfAllowed);
    }

    /**
     * Refills the shared list from the current collection, redraws every row, then picks the list
     * or the empty layout.
     */
    private void reloadItems() {
        items.clear();
        items.addAll(collection.getItems());
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    private void updateEmptyState() {
        if (items.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onUpdatePaletteCollectionDetailList(UpdateCollectionEvent event) {
        // Reads the collection again by id rather than from the event.
        collection = PaletteUtils.findPaletteCollection(collectionId);
        reloadItems();
    }

    private void updateTitle() {
        getSupportActionBar().setTitle(collection.getName());
    }


    //Ads
    @Subscribe
    public void onShowRewardedAd(ShowRewardedAdEvent event) {
        showRewardedAd();
    }

    @Subscribe
    public void onUpgradeToProNow(UpgradeToProEvent event) {
        purchaseProUpgrade();
    }

    @Subscribe
    public void onProEvent(ProEvent event) {
        showUpgradeSheet();
    }

    @Subscribe
    public void onShowBannerAd(ShowBannerAdEvent event) {
        showBannerAd();
    }

    @Subscribe
    public void onHideBannerAd(HideBannerAdEvent event) {
        hideBannerAd();
    }

    /**
     * Pauses the ad before hiding it; each view is checked because the ad may never have been
     * built.
     */
    private void hideBannerAd() {
        if (bannerAd != null) {
            bannerAd.pause();
            bannerAd.setVisibility(View.GONE);
        }
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    private void showBannerAd() {
        // For pro users bannerAd is null, so only the container becomes visible.
        if (adContainer != null) {
            adContainer.setVisibility(View.VISIBLE);
        }
        if (bannerAd != null) {
            bannerAd.setVisibility(View.VISIBLE);
            bannerAd.resume();
        }
    }

    private void loadBannerAd() {
        // A new AdView is made on each call; removeAllViews drops any earlier one from the
        // container.
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.banner_main_footer));

        adContainer.removeAllViews();
        adContainer.addView(bannerAd);

        AdSize adSize = getAdSize();
        bannerAd.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Once an ad loads, the list keeps its app-bar top padding and gets bottom padding equal
        // to the banner height, so its last rows can scroll out from under the banner.
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (bannerAd != null) {
                    if (recyclerView != null) {
                        recyclerView.setPadding(
                                0,
                                getResources().getDimensionPixelSize(R.dimen.app_bar_padding_top),
                                0,
                                adSize.getHeightInPixels(PaletteCollectionDetailActivity.this)
                        );
                    }
                }
            }
        });

        bannerAd.loadAd(adRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the banner's state in step with the activity's lifecycle.
        if (bannerAd != null) bannerAd.resume();
    }

    @Override
    public void onPause() {
        if (bannerAd != null) bannerAd.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (bannerAd != null) bannerAd.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are received only while the activity is started; posts made while it is stopped
        // do not reach these handlers.
        PaletteApplication.eventBus.register(this);
    }

    @Override
    protected void onStop() {
        PaletteApplication.eventBus.unregister(this);
        super.onStop();
    }

    /**
     * Converts the container width to dp for an adaptive banner. For example, a 1080 px container
     * at density 2.75 gives 1080 / 2.75 = 392.7, which is cut to 392 dp. A zero width, meaning the
     * container is not laid out yet, falls back to the full screen width.
     */
    private AdSize getAdSize() {
        Display mDisplay;
        mDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics mOutMetrics = new DisplayMetrics();
        mDisplay.getMetrics(mOutMetrics);
        float mDensity = mOutMetrics.density;
        float mAdWidthPixels = adContainer.getWidth();
        if (mAdWidthPixels == 0) {
            mAdWidthPixels = mOutMetrics.widthPixels;
        }
        int mAdWidth = (int) (mAdWidthPixels / mDensity);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, mAdWidth);
    }

    /**
     * Hides only the ad view; it neither pauses nor destroys the ad.
     */
    private void refreshProStatus() {
        if (bannerAd != null) {
            bannerAd.setVisibility(View.GONE);
        }
    }

    /**
     * Non-pro users get a freshly loaded banner; for pro users both the ad and its container are
     * hidden.
     */
    private void showBannerAdIfAllowed() {
        if (!PaletteUtils.isProUser()) {
            loadBannerAd();
        } else {
            if (bannerAd != null) {
                bannerAd.setVisibility(View.GONE);
            }
            adContainer.setVisibility(View.GONE);
        }
    }
}
