/*
 * Shows a bottom sheet that lists the palette collections so the held palette item can be added to
 * one of them, or opens a text-input dialog to create a new collection. onCreate looks up the
 * views, builds the adapter over the paletteCollections list and fills that list once if it is
 * still empty. Picking a row adds the item to that row's collection and closes the sheet. While
 * the sheet is attached to the window it is registered on the application event bus, and each
 * PaletteCollectionsEvent reloads the list. The sheet posts HideBannerAdEvent when it starts and
 * ShowBannerAdEvent when it leaves the window.
 */
package app.collections;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;

import app.palette.util.FontNames;
import app.palette.util.HideBannerAdEvent;
import app.palette.util.PaletteCollectionsEvent;
import app.palette.util.PaletteUtils;
import app.palette.util.RecyclerItemClicks;
import app.palette.util.ShowBannerAdEvent;

import com.mikepenz.iconics.IconicsDrawable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cyralin.palette.PaletteApplication;
import cyralin.palette.R;
import cyralin.palette.model.PaletteCollection;
import cyralin.palette.model.PaletteItem;

import org.greenrobot.eventbus.Subscribe;

public class AddPaletteToCollectionDialog extends BottomSheetDialog {
  private ImageView emptyImage;
  private RecyclerView recyclerView;
  private LinearLayout emptyLayout;
  private AppCompatButton createCollectionButton;
  private Context context;
  private PaletteUtils paletteUtils;
  private PaletteItem paletteItem;
  private ColorCollectionAdapter collectionsAdapter;
  /**
   * The adapter is built over this list in onCreate, and loadCollections refills it in place with
   * clear and addAll instead of assigning a new list.
   */
  private List<PaletteCollection> paletteCollections = new ArrayList<>();
  public AddPaletteToCollectionDialog(Context context, PaletteItem paletteItem) {
    super(context);
    this.context = context;
    this.paletteItem = paletteItem;
    paletteUtils = new PaletteUtils(this.context);
    // The layout is set here, before onCreate runs, because onCreate looks up its views with
    // findViewById.
    setContentView(R.layout.add_palette_to_collection_bottom_sheet_layout);
  }

  private void addPaletteToCollection(long selectedCollectionId) {
    // The id comes from the chosen row's collection, so the held item goes into exactly that
    // collection.
    PaletteUtils.addPaletteToCollection(paletteItem, selectedCollectionId);
  }

  private void updateEmptyState() {
    // The empty layout reflects only this list's size after a load: zero collections show it, and
    // one or more hide it.
    if (paletteCollections.isEmpty()) {
      emptyLayout.setVisibility(View.VISIBLE);
    } else {
      emptyLayout.setVisibility(View.GONE);
    }
  }

  /**
   * notify is passed straight to PaletteUtils.loadPaletteCollections. The first load from onCreate
   * passes false, and the reload from a bus event passes true.
   */
  private void loadCollections(boolean notify) {
    paletteCollections.clear();
    paletteCollections.addAll(PaletteUtils.loadPaletteCollections(notify));
    collectionsAdapter.notifyDataSetChanged();
    updateEmptyState();
  }

  void onCreateCollectionClicked(View view) {
    PaletteUtils.logCustomEvent(context, "btn_create_new_collection",
        "AddPaletteToCollectionBottomSheetDialog");
    showAddNewPaletteCollectionDialog();
  }

  void onCollectionClicked(RecyclerView parent, int position, View view) {
    PaletteUtils.logCustomEvent(context, "chosen_a_palette_collection_from_list",
        "AddPaletteToCollectionBottomSheetDialog");
    Log.d("AddPaletteToCollectionB", "onItemClicked: pos > " + position);
    // position indexes paletteCollections directly, so the list must hold the rows in the same
    // order the adapter shows them.
    addPaletteToCollection(paletteCollections.get(position).getId());
    // The sheet closes right after the add, so each open files the item into at most one
    // collection.
    dismiss();
  }

  private static void dismissDialog(MaterialDialog dialog, DialogAction dialogAction) {
    dialog.dismiss();
  }

  private void createPaletteCollection(MaterialDialog dialog, CharSequence input) {
    Log.d("AddPaletteToCollectionB", "showAddNewPaletteCollectionDialog: input > " + input.toString());
    // An empty name creates nothing, but the dialog is still dismissed. A name of only spaces is
    // not empty and is passed on.
    if (!input.toString().isEmpty()) {
      PaletteUtils.createPaletteCollection(input.toString());
      PaletteUtils.logCustomEvent(context, "created_new_palette_collection", "CollectionFragment");
    }
    dialog.dismiss();
  }

  private void showAddNewPaletteCollectionDialog() {
    if (context == null) {
      return;
    }
    // autoDismiss(false) stops the buttons from closing the dialog on their own, so each callback
    // calls dismiss itself.
    new MaterialDialog.Builder(context).title(R.string.md_add_new_palette_collection_title)
        .inputType(InputType.TYPE_CLASS_TEXT)
        .cancelable(true)
        .typeface(FontNames.TITLE_FONT.replace("fonts/", ""), FontNames.CONTENT_FONT.replace("fonts/", ""))
        .positiveColorRes(R.color.colorPrimary)
        .negativeColorRes(R.color.colorPrimary)
        .widgetColorRes(R.color.colorPrimary)
        .autoDismiss(false)
        .negativeText(R.string.cancel)
        .positiveText(R.string.create)
        .onNegative((dialog, dialogAction) -> dismissDialog(dialog, dialogAction))
        .input(R.string.md_add_new_palette_collection_name_hint, 0,
            (dialog, input) -> createPaletteCollection(dialog, input))
        .show();
  }

  @Override public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // This registration pairs with the unregister in onDetachedFromWindow, so bus events reach the
    // sheet only while it is on screen.
    PaletteApplication.eventBus.register(this);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    collectionsAdapter = new ColorCollectionAdapter(context, paletteCollections, false);
    recyclerView = (RecyclerView) findViewById(R.id.recycler_view_color_collections);
    emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
    emptyImage = (ImageView) findViewById(R.id.data_image);
    createCollectionButton = (AppCompatButton) findViewById(R.id.btn_create_new_collection);
    createCollectionButton.setOnClickListener(v -> onCreateCollectionClicked(v));
    emptyImage.setImageDrawable(new IconicsDrawable(context, CommunityMaterial.Icon.cmd_palette).color(Color.WHITE).sizeDp(24));
    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(collectionsAdapter);
    RecyclerItemClicks.addTo(recyclerView)
        .setOnItemClickListener((parent, pos, rootView) -> onCollectionClicked(parent, pos, rootView));
    // On first creation the list is always empty, so this load runs, and the adapter gets its rows
    // only after notifyDataSetChanged.
    if (paletteCollections.size() == 0) {
      loadCollections(false);
    }
  }

  @Override public void onDetachedFromWindow() {
    // The sheet unregisters before posting, and the banner hidden in onStart is asked to show
    // again once the sheet is gone.
    PaletteApplication.eventBus.unregister(this);
    PaletteApplication.eventBus.post(new ShowBannerAdEvent());
    super.onDetachedFromWindow();
  }

  @Override public void onStart() {
    super.onStart();
    PaletteApplication.eventBus.post(new HideBannerAdEvent());
  }

  @Subscribe public void onUpdateList(PaletteCollectionsEvent paletteCollectionsEvent) {
    // The event's own contents are ignored. The list is always reloaded from PaletteUtils.
    loadCollections(true);
  }

  @Override public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
  }
}
