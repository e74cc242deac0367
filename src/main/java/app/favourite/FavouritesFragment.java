/*
 * Shows three tabs of favourites, photos for index 0, colours for 1 and palettes for 2, each in
 * its own RecyclerView, with one shared empty layout that speaks for whichever tab is selected.
 * The selected index lives in the static MainActivity.favouriteType and is saved in default shared
 * preferences under "selected_fav_tab_index". onCreateView must run first: it finds the views and
 * registers with the event bus. onActivityCreated then builds the three adapters over the
 * fragment's lists and loads the lists synchronously through PaletteUtils. Afterwards the
 * @Subscribe handlers refill the same list objects from events and notify the adapters, while tab
 * taps switch which recycler is visible.
 */
package app.favourite;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import app.palette.util.FavouriteTypeEvent;
import app.palette.util.PaletteUtils;
import app.palette.util.CollectionsLoadedEvent;
import app.palette.util.FavouriteColorsEvent;
import app.palette.util.FavouriteImagesEvent;
import app.palette.util.FavouritePalettesEvent;

import app.photos.PhotoAdapter;

import cyralin.palette.MainActivity;
import cyralin.palette.PaletteApplication;
import cyralin.palette.R;

import app.palette.model.PendingItem;
import app.palette.model.ColorItem;

import androidx.palette.graphics.Palette;

import com.google.android.gms.ads.AdSize;

import org.greenrobot.eventbus.Subscribe;

public class FavouritesFragment extends Fragment implements View.OnClickListener {

    private SharedPreferences prefs;
    private MaterialProgressBar progressBar;
    private PhotoAdapter photosAdapter;
    private LinearLayout emptyLayout;
    private ImageView emptyImage;
    private TextView emptySummary;

    /**
     * These three lists are handed to the adapters and must only be changed in place after that,
     * since each adapter keeps the object it was given.
     */
    private ArrayList<PendingItem> photos = new ArrayList<>();
    private List<ColorItem> colors = new ArrayList<>();
    private ArrayList<List<Palette.Swatch>> palettes = new ArrayList<>();

    private FavouritePaletteAdapter palettesAdapter;
    private FavouriteColorAdapter colorsAdapter;

    private SwipeRefreshLayout swipeRefresh;
    private View emptyViewBottom;

    private RecyclerView photosRecycler;
    private RecyclerView colorsRecycler;
    private RecyclerView palettesRecycler;

    private TextView photosTab;
    private TextView colorsTab;
    private TextView palettesTab;

    private View photosIndicator;
    private View colorsIndicator;
    private View palettesIndicator;

    /**
     * Works only on the selected tab: its recycler is hidden and the empty layout shown with a
     * matching icon and text when its list is empty, otherwise the reverse. The other two
     * recyclers are left as they are, so showTabContent must hide them. An index outside 0 to 2
     * changes nothing.
     */
    private void updateEmptyState() {
        switch (MainActivity.favouriteType) {
            case 1:
                if (colors.size() == 0) {
                    colorsRecycler.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyImage.setImageDrawable(new com.mikepenz.iconics.IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_format_color_fill)
                            .color(Color.WHITE)
                            .sizeDp(24));
                    emptySummary.setText(getString(R.string.no_favourite_color));
                } else {
                    colorsRecycler.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                }
                break;
            case 2:
                if (palettes.size() == 0) {
                    palettesRecycler.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyImage.setImageDrawable(new com.mikepenz.iconics.IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_palette)
                            .color(Color.WHITE)
                            .sizeDp(24));
                    emptySummary.setText(getString(R.string.no_favourite_palette));
                } else {
                    palettesRecycler.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                }
                break;
            case 0:
                if (photos.size() == 0) {
                    photosRecycler.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyImage.setImageDrawable(new com.mikepenz.iconics.IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_image)
                            .color(Color.WHITE)
                            .sizeDp(24));
                    emptySummary.setText(getString(R.string.no_favourite_photo));
                } else {
                    photosRecycler.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Greys all three tab labels and hides every indicator; highlightTab then marks just one, so
     * the two are called in this order.
     */
    private void resetTabColors() {
        photosTab.setTextColor(ContextCompat.getColor(getContext(), R.color.fav_tab_text_disabled));
        colorsTab.setTextColor(ContextCompat.getColor(getContext(), R.color.fav_tab_text_disabled));
        palettesTab.setTextColor(ContextCompat.getColor(getContext(), R.color.fav_tab_text_disabled));
        photosIndicator.setVisibility(View.INVISIBLE);
        colorsIndicator.setVisibility(View.INVISIBLE);
        palettesIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Converting dp to pixel
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Only sets the chosen tab; without a prior resetTabColors the previously chosen tab would
     * stay highlighted as well.
     */
    private void highlightTab(int typeIndex) {
        switch (typeIndex) {
            case 0:
                photosTab.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextTitle));
                photosIndicator.setVisibility(View.VISIBLE);
                break;
            case 1:
                colorsTab.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextTitle));
                colorsIndicator.setVisibility(View.VISIBLE);
                break;
            case 2:
                palettesTab.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextTitle));
                palettesIndicator.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * The load is synchronous, so the progress bar is shown and hidden within this one call.
     * swipeRefresh must already have been set by onCreateView. forceReload is passed straight to
     * PaletteUtils.
     */
    private void loadColors(boolean forceReload) {
        colors.clear();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        colors.addAll(PaletteUtils.loadFavouriteColors(forceReload));
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        swipeRefresh.setRefreshing(false);
        colorsAdapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * Same steps as loadColors for the photos list: clear, fill from PaletteUtils, stop the
     * refresh spinner, notify, then recompute the empty state.
     */
    private void loadPhotos(boolean forceReload) {
        photos.clear();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        photos.addAll(PaletteUtils.loadFavouriteImages(forceReload));
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        swipeRefresh.setRefreshing(false);
        photosAdapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * Same steps for palettes; the list is cleared before the fill so a reload never stacks old
     * and new entries.
     */
    private void loadPalettes(boolean forceReload) {
        palettes.clear();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        palettes.addAll(PaletteUtils.loadFavouritePalettes(forceReload));
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        swipeRefresh.setRefreshing(false);
        palettesAdapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * Used as the swipe-to-refresh callback, so a pull always forces a photos reload whichever tab
     * is showing.
     */
    private void refreshPhotos() {
        loadPhotos(true);
    }

    /**
     * Hides all three recyclers, then shows the one for the index, so at most one is visible; an
     * index that resolves to anything but 0, 1 or 2 leaves visibility as it was.
     */
    private void showTabContent(int typeIndex) {
        // -1 shows the currently selected tab
        if (typeIndex == -1) {
            typeIndex = MainActivity.favouriteType;
        }
        switch (typeIndex) {
            case 1:
                photosRecycler.setVisibility(View.GONE);
                colorsRecycler.setVisibility(View.GONE);
                palettesRecycler.setVisibility(View.GONE);
                colorsRecycler.setVisibility(View.VISIBLE);
                break;
            case 2:
                photosRecycler.setVisibility(View.GONE);
                colorsRecycler.setVisibility(View.GONE);
                palettesRecycler.setVisibility(View.GONE);
                palettesRecycler.setVisibility(View.VISIBLE);
                break;
            case 0:
                photosRecycler.setVisibility(View.GONE);
                colorsRecycler.setVisibility(View.GONE);
                palettesRecycler.setVisibility(View.GONE);
                photosRecycler.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Restores the last tab chosen, defaulting to photos (0) when nothing has been saved yet.
        MainActivity.favouriteType = prefs.getInt("selected_fav_tab_index", 0);

        resetTabColors();
        highlightTab(MainActivity.favouriteType);
        // Runs before the adapters exist; it only sets recycler visibility, which needs just the
        // views from onCreateView.
        showTabContent(MainActivity.favouriteType);

        if (!PaletteUtils.readBooleanPreference("pro_user_enabled", false)) {
            // Only users without "pro_user_enabled" get the bottom spacer height from AdSize.BANNER.
            emptyViewBottom.getLayoutParams().height = AdSize.BANNER.getHeightInPixels(getContext());
        }

        // photos is a field list, so it may still hold items from an earlier view of this fragment
        // instance; only then is the empty state computed this early.
        if (photos.size() > 0) {
            updateEmptyState();
        }

        // The adapter gets the photos list object itself, which loadPhotos and the event handler
        // later refill in place.
        photosAdapter = new PhotoAdapter(getContext(), photos);
        LinearLayoutManager photosLayoutManager = new LinearLayoutManager(getContext());
        photosRecycler.setLayoutManager(photosLayoutManager);
        photosRecycler.setItemAnimator(new DefaultItemAnimator());
        photosRecycler.setAdapter(photosAdapter);
        swipeRefresh.setOnRefreshListener(this::refreshPhotos);
        // loadPhotos calls swipeRefresh.setRefreshing, so it runs only once swipeRefresh has been
        // found in onCreateView.
        if (photos.size() == 0 && swipeRefresh != null) {
            loadPhotos(false);
            showTabContent(-1);
        }

        // A fresh list replaces the field before the adapter is built, so the adapter and the
        // fragment share this new object; any items the old list held are dropped and reloaded
        // just below.
        colors = new ArrayList<>();
        colorsAdapter = new FavouriteColorAdapter(getContext(), colors, false, -1L);

        // The 4 spans here and the decoration's spanCount must agree, or the spacing columns no
        // longer match the grid columns.
        GridLayoutManager colorsLayoutManager = new GridLayoutManager(getContext(), 4);
        colorsRecycler.setLayoutManager(colorsLayoutManager);
        colorsRecycler.addItemDecoration(new GridSpacingItemDecoration(4, dpToPx(10), true)); // 4 columns, 10dp spacing, include edge
        colorsRecycler.setItemAnimator(new DefaultItemAnimator());
        colorsRecycler.setAdapter(colorsAdapter);

        if (colors.size() == 0 && swipeRefresh != null) {
            loadColors(false);
        }

        // Same replacement as for colours, giving the palette adapter and the fragment one shared
        // list.
        palettes = new ArrayList<>();
        palettesAdapter = new FavouritePaletteAdapter(getContext(), palettes);
        LinearLayoutManager palettesLayoutManager = new LinearLayoutManager(getContext());
        palettesRecycler.setLayoutManager(palettesLayoutManager);
        palettesRecycler.setItemAnimator(new DefaultItemAnimator());
        palettesRecycler.setAdapter(palettesAdapter);

        if (palettes.size() == 0 && swipeRefresh != null) {
            loadPalettes(false);
        }

        showTabContent(-1);
        // showTabContent leaves the empty layout alone, so the selected list's state is set again.
        updateEmptyState();

        // The event is posted only while the fragment is attached to its activity.
        if (isAdded()) {
            PaletteApplication.eventBus.post(new CollectionsLoadedEvent());
        }

        // Tab listeners are set last, once the views and all three lists are ready, since a tap
        // recomputes the empty state from them.
        photosTab.setOnClickListener(this);
        colorsTab.setOnClickListener(this);
        palettesTab.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.favourites, container, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setProgressViewOffset(false, 0, ui.DimensionUtils.dpToPx(getContext(), 48f));
        swipeRefresh.setColorSchemeResources(
                R.color.app_bar_bg_color3,
                R.color.app_bar_bg_color7,
                R.color.app_bar_bg_color5);
        photosTab = (TextView) rootView.findViewById(R.id.tv_tab_fav_photos);
        colorsTab = (TextView) rootView.findViewById(R.id.tv_tab_fav_colors);
        palettesTab = (TextView) rootView.findViewById(R.id.tv_tab_fav_palettes);
        photosIndicator = rootView.findViewById(R.id.tab_fav_photos_indicator);
        colorsIndicator = rootView.findViewById(R.id.tab_fav_colors_indicator);
        palettesIndicator = rootView.findViewById(R.id.tab_fav_palettes_indicator);
        photosRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        colorsRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_view_favourite_colors);
        palettesRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_view_favourite_palettes);
        progressBar = (MaterialProgressBar) rootView.findViewById(R.id.progress_bar);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_layout);
        emptyImage = (ImageView) rootView.findViewById(R.id.data_image);
        emptySummary = (TextView) rootView.findViewById(R.id.data_summary);
        emptyViewBottom = rootView.findViewById(R.id.empty_view_bottom);
        // The @Subscribe handlers below use the adapters created in onActivityCreated. This
        // registration is paired with eventBus.unregister(this) in onDestroyView.
        PaletteApplication.eventBus.register(this);

        resetTabColors();
        highlightTab(MainActivity.favouriteType);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Without this, later events would still call the handlers, which touch adapters and views
        // of a view hierarchy that is gone.
        PaletteApplication.eventBus.unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        Log.d("FavouritesFragment", "onClick: tab");
        // Each tab sets the shared index, shows its recycler and saves the index with apply(),
        // which writes to disk asynchronously; any other view id only triggers the refresh below.
        switch (view.getId()) {
            case R.id.tv_tab_fav_colors:
                PaletteUtils.logCustomEvent(getContext(), "on_tap_fav_colors", "FavouritesFragment");
                MainActivity.favouriteType = 1;
                showTabContent(MainActivity.favouriteType);
                prefs.edit().putInt("selected_fav_tab_index", 1).apply();
                break;
            case R.id.tv_tab_fav_palettes:
                PaletteUtils.logCustomEvent(getContext(), "on_tap_fav_palettes", "FavouritesFragment");
                MainActivity.favouriteType = 2;
                showTabContent(MainActivity.favouriteType);
                prefs.edit().putInt("selected_fav_tab_index", 2).apply();
                break;
            case R.id.tv_tab_fav_photos:
                PaletteUtils.logCustomEvent(getContext(), "on_tap_fav_photos", "FavouritesFragment");
                MainActivity.favouriteType = 0;
                showTabContent(MainActivity.favouriteType);
                prefs.edit().putInt("selected_fav_tab_index", 0).apply();
                break;
            default:
                break;
        }
        // Runs after the switch so the empty layout and the tab highlight follow the new index.
        updateEmptyState();
        resetTabColors();
        highlightTab(MainActivity.favouriteType);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads photos when the fragment becomes visible with an empty photos list, but only after
        // onCreateView has set swipeRefresh.
        if (isVisibleToUser && photos.size() == 0 && swipeRefresh != null) {
            loadPhotos(false);
        }
    }

    @Subscribe
    public void showOtherList(FavouriteTypeEvent event) {

    }

    @Subscribe
    public void updateFavouriteColorsList(FavouriteColorsEvent event) {
        colors.clear();
        colors.addAll(event.getItems());
        colorsAdapter.notifyDataSetChanged();
        updateEmptyState();
    }

    @Subscribe
    public void updateFavouriteImagesList(FavouriteImagesEvent event) {
        photos.clear();
        photos.addAll(event.getItems());
        photosAdapter.notifyDataSetChanged();
        updateEmptyState();
    }

    @Subscribe
    public void updateFavouritePalettesList(FavouritePalettesEvent event) {
        palettes.clear();
        palettes.addAll(event.getItems());
        palettesAdapter.notifyDataSetChanged();
        updateEmptyState();
    }

    /**
     * Spreads a fixed pixel spacing across the columns of a grid so every gap between items, and
     * with includeEdge around them, comes out equal.
     */
    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The adapter position decides the column, assuming every item spans one column; e.g.
            // with 4 spans, position 6 is in column 2.
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With spacing 20 and 4 spans: column 0 gets left 20 and right 5, column 1 left 15
                // and right 10, column 2 left 10 and right 15, column 3 left 5 and right 20, so
                // each gap between neighbours and each outer edge is 20.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (position < spanCount) { // top edge
                    // Integer maths runs left to right: spacing 20 gives 60 / 2 = 30, and spacing
                    // 15 gives 45 / 2 = 22. Only the first row gets this top margin; every row
                    // gets the same bottom one, so rows sit 30 apart.
                    outRect.top = spacing * 3/2;
                }
                outRect.bottom = spacing * 3/2; // item bottom
            } else {
                // Without edges the outer sides get 0: with spacing 20 and 4 spans, column 0 gets
                // left 0 and right 15, column 1 left 5 and right 10, still 20 between neighbours.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Here the first row has no top margin, and each later row is pushed down by one
                // spacing.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
}
