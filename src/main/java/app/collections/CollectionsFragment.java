/*
 * Shows the user's color collections and palette collections as two tabs that share one
 * empty-state layout, with a floating button that creates a collection of the active kind. The
 * static MainActivity.collectionType, 0 for colors and 1 for palettes, decides which list is
 * visible, which empty message appears and which create dialog opens. onActivityCreated restores
 * that value from preferences, and each tab tap writes it back. Both lists are loaded from
 * PaletteUtils at setup and on pull-to-refresh, and they are replaced outright when a
 * ColorCollectionsEvent or PaletteCollectionsEvent arrives. The fragment is on the event bus from
 * onAttach to onDetach, and ad events move the floating button. Users who are not pro may create a
 * collection only while none of that kind exists; otherwise a premium dialog opens.
 */
package app.collections;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import com.mikepenz.iconics.IconicsDrawable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.palette.util.AdLoadedEvent;
import app.palette.util.BeenProEvent;
import app.palette.util.CollectionsLoadedEvent;
import app.palette.util.ColorCollectionsEvent;
import app.palette.util.FontNames;
import app.palette.util.PaletteCollectionsEvent;
import app.palette.util.PaletteUtils;
import app.palette.util.ProEvent;

import app.palette.model.PendingItem;

import cyralin.palette.MainActivity;
import cyralin.palette.PaletteApplication;
import cyralin.palette.R;
import cyralin.palette.model.ColorCollection;
import cyralin.palette.model.PaletteCollection;

import com.google.android.gms.ads.AdSize;

import org.greenrobot.eventbus.Subscribe;

/**
 * Two tabs: color collections (type 0) and palette collections (type 1). The active type lives in
 * the static MainActivity.collectionType and is saved under "selected_collection_tab_index".
 */
public class CollectionsFragment extends Fragment implements View.OnClickListener {
  /**
   * A pull on this layout reloads both lists, not just the visible one.
   */
  private SwipeRefreshLayout swipeRefresh;
  private TextView colorTabText;
  private TextView paletteTabText;
  private View colorTabIndicator;
  private View paletteTabIndicator;
  private AppCompatButton upgradeProButton;
  private RecyclerView colorCollectionsRecycler;
  private RecyclerView paletteCollectionsRecycler;
  private View emptyViewBottom;
  private MaterialProgressBar progressBar;
  private LinearLayout emptyLayout;
  private TextView emptySummary;
  private ImageView emptyImage;
  private FloatingActionButton addCollectionFab;
  private ArrayList<PendingItem> pendingItems = new ArrayList<>();
  private ColorCollectionAdapter2 colorCollectionsAdapter;
  /**
   * Like the palette list below it, this list is handed to its adapter once and then refilled in
   * place, both by reloads and by bus events.
   */
  private List<ColorCollection> colorCollections = new ArrayList<>();
  private ColorCollectionAdapter paletteCollectionsAdapter;
  private List<PaletteCollection> paletteCollections = new ArrayList<>();
  /**
   * This is assigned only in onActivityCreated, and the tab click listeners that use it are
   * attached after that assignment.
   */
  private SharedPreferences preferences;

  /**
   * Pro users always skip the limit check. For example, a user who is not pro, on tab 0, with one
   * color collection sees the premium dialog; with zero collections the create dialog opens. Any
   * collectionType other than 0 is treated as the palette tab.
   */
  void onAddCollectionClicked(View view) {
    if (MainActivity.collectionType == 0) {
      if (isProUser()) {
        onAddColorCollection();
      } else if (isColorCollectionLimitReached()) {
        showPremiumRequiredDialog(getString(R.string.creating_more_than_one_color_collection_req_pro));
      } else {
        onAddColorCollection();
      }
    } else {
      if (isProUser()) {
        onAddPaletteCollection();
      } else if (isPaletteCollectionLimitReached()) {
        showPremiumRequiredDialog(
            getString(R.string.creating_more_than_one_palette_collection_req_pro));
      } else {
        onAddPaletteCollection();
      }
    }
  }

  private boolean isColorCollectionLimitReached() {
    // A count of 0 passes and any count of 1 or more blocks, so a user who is not pro can create a
    // color collection only while none exists.
    return PaletteUtils.getColorCollectionCount() >= 1;
  }

  private boolean isPaletteCollectionLimitReached() {
    // The same rule as for colors, but applied to palette collections, which are counted
    // separately.
    return PaletteUtils.getPaletteCollectionCount() >= 1;
  }

  private void onAddColorCollection() {
    Log.d("FavouritesFragment", "addNewColorCollection: ");
    showAddColorCollectionDialog();
  }

  private void onAddPaletteCollection() {
    Log.d("FavouritesFragment", "addNewPaletteCollection: ");
    showAddPaletteCollectionDialog();
  }

  /**
   * Reads the shared collectionType, so call it after that value changes. Types other than 0
   * and 1 leave the views unchanged.
   */
  private void updateEmptyState() {
    switch (MainActivity.collectionType) {
      case 0:
        // Both tabs share emptyLayout, emptyImage and emptySummary, so the icon and message are
        // set again each time a tab's empty state is shown. The other tab's recycler is not
        // touched here; selectTab hides it.
        if (colorCollections.size() == 0) {
          colorCollectionsRecycler.setVisibility(View.GONE);
          emptyLayout.setVisibility(View.VISIBLE);
          emptyImage.setImageDrawable(
              new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_format_color_fill).color(Color.WHITE)
                  .sizeDp(24));
          emptySummary.setText(getString(R.string.no_color_collection));
        } else {
          colorCollectionsRecycler.setVisibility(View.VISIBLE);
          emptyLayout.setVisibility(View.GONE);
        }
        break;
      case 1:
        if (paletteCollections.size() == 0) {
          paletteCollectionsRecycler.setVisibility(View.GONE);
          emptyLayout.setVisibility(View.VISIBLE);
          emptyImage.setImageDrawable(
              new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_palette).color(Color.WHITE).sizeDp(24));
          emptySummary.setText(getString(R.string.no_palette_collection));
        } else {
          paletteCollectionsRecycler.setVisibility(View.VISIBLE);
          emptyLayout.setVisibility(View.GONE);
        }
        break;
    }
  }

  private void resetTabColors() {
    // Dims both tabs so that the highlightTab call that follows can light exactly one. Calling
    // highlightTab without this first would leave the old tab lit.
    colorTabText.setTextColor(
        ContextCompat.getColor(getContext(), R.color.fav_tab_text_disabled));
    paletteTabText.setTextColor(
        ContextCompat.getColor(getContext(), R.color.fav_tab_text_disabled));
    colorTabIndicator.setVisibility(View.INVISIBLE);
    paletteTabIndicator.setVisibility(View.INVISIBLE);
  }

  private void highlightTab(int index) {
    // An index other than 0 or 1 leaves both tabs dimmed.
    switch (index) {
      case 0:
        colorTabText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextTitle));
        colorTabIndicator.setVisibility(View.VISIBLE);
        break;
      case 1:
        paletteTabText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextTitle));
        paletteTabIndicator.setVisibility(View.VISIBLE);
        break;
    }
  }

  private void reloadColorCollections(boolean notify) {
    colorCollections.clear();
    // The null checks allow a layout without a progress bar. The bar is shown and hidden within
    // this one call, around the synchronous load.
    if (progressBar != null) {
      progressBar.setVisibility(View.VISIBLE);
    }
    colorCollections.addAll(PaletteUtils.loadColorCollections(notify));
    if (progressBar != null) {
      progressBar.setVisibility(View.GONE);
    }
    // This stops the pull-to-refresh spinner. Reloads from setup also call it, so swipeRefresh
    // must already be set.
    swipeRefresh.setRefreshing(false);
    colorCollectionsAdapter.notifyDataSetChanged();
    updateEmptyState();
  }

  private void reloadPaletteCollections(boolean notify) {
    paletteCollections.clear();
    if (progressBar != null) {
      progressBar.setVisibility(View.VISIBLE);
    }
    paletteCollections.addAll(PaletteUtils.loadPaletteCollections(notify));
    if (progressBar != null) {
      progressBar.setVisibility(View.GONE);
    }
    swipeRefresh.setRefreshing(false);
    paletteCollectionsAdapter.notifyDataSetChanged();
    updateEmptyState();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.collections, container, false);
    swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
    // The spinner starts at the top edge and comes to rest 48 dp below it.
    swipeRefresh.setProgressViewOffset(false, 0, ui.DimensionUtils.dpToPx(getContext(), 48.0f));
    swipeRefresh.setColorSchemeResources(R.color.app_bar_bg_color3, R.color.app_bar_bg_color7,
        R.color.app_bar_bg_color5);
    colorTabText = (TextView) rootView.findViewById(R.id.tv_tab_fav_colors);
    paletteTabText = (TextView) rootView.findViewById(R.id.tv_tab_fav_palettes);
    colorTabIndicator = rootView.findViewById(R.id.tab_fav_colors_indicator);
    paletteTabIndicator = rootView.findViewById(R.id.tab_fav_palettes_indicator);
    upgradeProButton =
        (AppCompatButton) rootView.findViewById(R.id.btn_upg_pro_for_unlimited_coll);
    // The upgrade button starts visible only for users who are not pro. It is hidden later by a
    // BeenProEvent, but it is never shown again.
    upgradeProButton.setVisibility(isProUser() ? View.GONE : View.VISIBLE);
    upgradeProButton.setOnClickListener(v -> postUpgradeRequest(v));
    colorCollectionsRecycler =
        (RecyclerView) rootView.findViewById(R.id.recycler_view_color_collections);
    paletteCollectionsRecycler =
        (RecyclerView) rootView.findViewById(R.id.recycler_view_palette_collections);
    progressBar = (MaterialProgressBar) rootView.findViewById(R.id.progress_bar);
    emptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_layout);
    emptyImage = (ImageView) rootView.findViewById(R.id.data_image);
    emptySummary = (TextView) rootView.findViewById(R.id.data_summary);
    emptyViewBottom = rootView.findViewById(R.id.empty_view_bottom);
    addCollectionFab = (FloatingActionButton) rootView.findViewById(R.id.fab_add_new_collection);
    addCollectionFab.setOnClickListener(v -> onAddCollectionClicked(v));
    resetTabColors();
    // collectionType may still hold an older value at this point. onActivityCreated repeats the
    // highlight after it reads the saved tab.
    highlightTab(MainActivity.collectionType);
    // Starts with no ad height, so the margin is only the base margin plus the navigation bar
    // height until an AdLoadedEvent arrives.
    updateFabMargin(0);
    return rootView;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
  }

  @Subscribe public void onBeenPro(BeenProEvent beenProEvent) {
    // Only the button is hidden. The space kept for the ad in emptyViewBottom stays as it was.
    hideUpgradeButton();
  }

  @Override
  public void onClick(View view) {
    Log.d("FavouritesFragment", "onClick: tab");
    switch (view.getId()) {
      case R.id.tv_tab_fav_colors:
        PaletteUtils.logCustomEvent(getContext(), "on_tap_color_collections",
            CollectionsFragment.class.getSimpleName());
        // collectionType must be set before selectTab, updateEmptyState and highlightTab run
        // below, because all three read it.
        MainActivity.collectionType = 0;
        selectTab(0);
        preferences.edit().putInt("selected_collection_tab_index", 0).apply();
        break;
      case R.id.tv_tab_fav_palettes:
        PaletteUtils.logCustomEvent(getContext(), "on_tap_palette_collections",
            CollectionsFragment.class.getSimpleName());
        MainActivity.collectionType = 1;
        selectTab(1);
        preferences.edit().putInt("selected_collection_tab_index", 1).apply();
        break;
    }
    // This runs for any clicked id. A view that is neither tab only redraws the current tab's
    // state.
    updateEmptyState();
    resetTabColors();
    highlightTab(MainActivity.collectionType);
  }

  private void hideUpgradeButton() {
    upgradeProButton.setVisibility(View.GONE);
  }

  private boolean isProUser() {
    return PaletteUtils.isProUser();
  }

  private static void postUpgradeRequest(View v) {
    // Sends the same ProEvent as the premium dialog's button; nothing in this fragment handles it.
    PaletteApplication.eventBus.post(new ProEvent());
  }

  @Subscribe public void onUpdateCollFabBtnMargin(AdLoadedEvent adLoadedEvent) {
    updateFabMargin(adLoadedEvent.getAdHeight());
  }

  // Lifts the FAB above the ad area; adHeight is in dp.
  private void updateFabMargin(int adHeight) {
    // The ad height is added to the base margin and the navigation bar height. For example, an
    // adHeight of 50 adds the pixel value of 50 dp, and 0 adds nothing. The navigation bar height
    // is always taken for portrait.
    int fabBottomMargin = ui.DimensionUtils.dpToPx(getContext(), adHeight) + getResources()
        .getDimensionPixelSize(R.dimen.normal_margin)
        + PaletteUtils.getNavigationBarHeight(getContext(), Configuration.ORIENTATION_PORTRAIT);
    // The cast requires the floating button's parent to be a RelativeLayout.
    RelativeLayout.LayoutParams layoutParams =
        (RelativeLayout.LayoutParams) addCollectionFab.getLayoutParams();
    layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.medium_margin),
        fabBottomMargin);
    addCollectionFab.setLayoutParams(layoutParams);
  }

  // -1 selects the currently stored tab.
  private void selectTab(int type) {
    if (type == -1) {
      type = MainActivity.collectionType;
    }
    // Both recyclers are hidden and then the chosen one is shown. A type other than 0 or 1 changes
    // nothing.
    switch (type) {
      case 0:
        colorCollectionsRecycler.setVisibility(View.GONE);
        paletteCollectionsRecycler.setVisibility(View.GONE);
        colorCollectionsRecycler.setVisibility(View.VISIBLE);
        break;
      case 1:
        colorCollectionsRecycler.setVisibility(View.GONE);
        paletteCollectionsRecycler.setVisibility(View.GONE);
        paletteCollectionsRecycler.setVisibility(View.VISIBLE);
        break;
    }
  }

  private static void dismissColorDialog(MaterialDialog dialog, DialogAction dialogAction) {
    dialog.dismiss();
  }

  private void createColorCollection(MaterialDialog dialog, CharSequence input) {
    Log.d("FavouritesFragment", "showAddNewColorCollectionDialog: input > " + input.toString());
    // An empty name creates nothing, but the dialog still closes, because autoDismiss(false)
    // leaves closing to this callback.
    if (!input.toString().isEmpty()) {
      PaletteUtils.createColorCollection(input.toString());
      PaletteUtils.logCustomEvent(getContext(), "created_new_color_collection", "CollectionFragment");
    }
    dialog.dismiss();
  }

  private void showAddColorCollectionDialog() {
    if (getContext() == null) {
      return;
    }
    new MaterialDialog.Builder(getContext()).title(R.string.md_add_new_color_collection_title)
        .inputType(InputType.TYPE_CLASS_TEXT)
        .cancelable(true)
        .typeface(FontNames.TITLE_FONT.replace("fonts/", ""), FontNames.CONTENT_FONT.replace("fonts/", ""))
        .positiveColorRes(R.color.colorPrimary)
        .negativeColorRes(R.color.colorPrimary)
        .widgetColorRes(R.color.colorPrimary)
        .autoDismiss(false)
        .negativeText(R.string.cancel)
        .positiveText(R.string.create)
        .onNegative((dialog, dialogAction) -> dismissColorDialog(dialog, dialogAction))
        .input(R.string.md_add_new_color_collection_name_hint, 0,
            (dialog, input) -> createColorCollection(dialog, input))
        .show();
  }

  private static void dismissPaletteDialog(MaterialDialog dialog, DialogAction dialogAction) {
    dialog.dismiss();
  }

  private void createPaletteCollection(MaterialDialog dialog, CharSequence input) {
    Log.d("FavouritesFragment",
        "showAddNewPaletteCollectionDialog: input > " + input.toString());
    // The same empty-name rule and explicit dismiss as the color dialog, but it creates a palette
    // collection.
    if (!input.toString().isEmpty()) {
      PaletteUtils.createPaletteCollection(input.toString());
      PaletteUtils.logCustomEvent(getContext(), "created_new_palette_collection",
          "CollectionFragment");
    }
    dialog.dismiss();
  }

  private void showAddPaletteCollectionDialog() {
    if (getContext() == null) {
      return;
    }
    new MaterialDialog.Builder(getContext()).title(R.string.md_add_new_palette_collection_title)
        .inputType(InputType.TYPE_CLASS_TEXT)
        .cancelable(true)
        .typeface(FontNames.TITLE_FONT.replace("fonts/", ""), FontNames.CONTENT_FONT.replace("fonts/", ""))
        .positiveColorRes(R.color.colorPrimary)
        .negativeColorRes(R.color.colorPrimary)
        .widgetColorRes(R.color.colorPrimary)
        .autoDismiss(false)
        .negativeText(R.string.cancel)
        .positiveText(R.string.create)
        .onNegative((dialog, dialogAction) -> dismissPaletteDialog(dialog, dialogAction))
        .input(R.string.md_add_new_palette_collection_name_hint, 0,
            (dialog, input) -> createPaletteCollection(dialog, input))
        .show();
  }

  private static void dismissPremiumDialog(MaterialDialog dialog, DialogAction dialogAction) {
    // Only the positive button posts ProEvent. cancelable(true) lets the user close the dialog
    // another way without posting it.
    dialog.dismiss();
    PaletteApplication.eventBus.post(new ProEvent());
  }

  private void showPremiumRequiredDialog(String msg) {
    Log.d("FavouritesFragment", "showRequiresPremiumDialog: ");
    if (getContext() == null) {
      return;
    }
    new MaterialDialog.Builder(getContext()).title(R.string.md_requires_premium_title)
        .cancelable(true)
        .typeface(FontNames.TITLE_FONT.replace("fonts/", ""), FontNames.CONTENT_FONT.replace("fonts/", ""))
        .positiveColorRes(R.color.colorPrimary)
        .negativeColorRes(R.color.colorPrimary)
        .widgetColorRes(R.color.colorPrimary)
        .autoDismiss(false)
        .content(msg)
        .positiveText(R.string.md_requires_premium_positive_txt)
        .onPositive((dialog, which) -> dismissPremiumDialog(dialog, which))
        .show();
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The saved tab index, defaulting to 0, overwrites the shared collectionType before any tab or
    // list view is arranged.
    preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    MainActivity.collectionType = preferences.getInt("selected_collection_tab_index", 0);
    resetTabColors();
    highlightTab(MainActivity.collectionType);
    selectTab(MainActivity.collectionType);
    // This reads the pro flag straight from preferences, while other checks go through
    // PaletteUtils.isProUser. When the flag is false, the bottom spacer is given the height of a
    // standard banner ad.
    if (!PaletteUtils.readBooleanPreference("pro_user_enabled", false)) {
      emptyViewBottom.getLayoutParams().height =
          AdSize.BANNER.getHeightInPixels(getContext());
    }
    if (pendingItems.size() > 0) {
      updateEmptyState();
    }
    // The adapters are created here, after the views from onCreateView exist, and each is created
    // over its list field.
    colorCollectionsAdapter = new ColorCollectionAdapter2(getContext(), colorCollections, true);
    colorCollectionsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
    colorCollectionsRecycler.setItemAnimator(new DefaultItemAnimator());
    colorCollectionsRecycler.setAdapter(colorCollectionsAdapter);
    // The list loads only on the first run, while it is still empty. The swipeRefresh check guards
    // the setRefreshing call inside the reload.
    if (colorCollections.size() == 0 && swipeRefresh != null) {
      reloadColorCollections(false);
    }
    paletteCollectionsAdapter = new ColorCollectionAdapter(getContext(), paletteCollections, true);
    paletteCollectionsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
    paletteCollectionsRecycler.setItemAnimator(new DefaultItemAnimator());
    paletteCollectionsRecycler.setAdapter(paletteCollectionsAdapter);
    if(paletteCollections.size() == 0 && swipeRefresh != null) {
      reloadPaletteCollections(false);
    }
    // A refresh reloads both kinds with notify set to true, while the first loads above pass
    // false.
    swipeRefresh.setOnRefreshListener(() -> { reloadColorCollections(true); reloadPaletteCollections(true); });
    // -1 re-applies the tab read from preferences; this is the same as the earlier selectTab call.
    selectTab(-1);
    // CollectionsLoadedEvent is posted only while the fragment is attached to its activity.
    if (isAdded()) {
      PaletteApplication.eventBus.post(new CollectionsLoadedEvent());
    }
    // The tab listeners are attached last, so a tap always finds preferences and both adapters
    // ready.
    colorTabText.setOnClickListener(this);
    paletteTabText.setOnClickListener(this);
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    // The fragment stays registered until onDetach, so events delivered through the bus reach it
    // across view re-creation too.
    PaletteApplication.eventBus.register(this);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public void onDetach() {
    PaletteApplication.eventBus.unregister(this);
    super.onDetach();
  }

  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
  }

  @Subscribe public void updateColorCollectionsList(
      ColorCollectionsEvent colorCollectionsEvent) {
    // The list is taken from the event instead of being reloaded. updateEmptyState then redraws
    // only the tab that is currently active.
    colorCollections.clear();
    colorCollections.addAll(colorCollectionsEvent.getCollections());
    colorCollectionsAdapter.notifyDataSetChanged();
    updateEmptyState();
  }

  @Subscribe public void updatePaletteCollectionsList(
      PaletteCollectionsEvent paletteCollectionsEvent) {
    // The palette list is replaced from the event the same way. The change shows at once only if
    // the palette tab is active.
    paletteCollections.clear();
    paletteCollections.addAll(paletteCollectionsEvent.getCollections());
    paletteCollectionsAdapter.notifyDataSetChanged();
    updateEmptyState();
  }
}
