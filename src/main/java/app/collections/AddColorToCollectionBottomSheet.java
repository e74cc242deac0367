/*
 * Presents a bottom sheet that lists the color collections so the given color can be added to one,
 * and lets the user create a new collection from a text-input dialog. The constructor sets the
 * layout, and onCreate wires the list, the adapter and row clicks, then loads the collections
 * once. Tapping a row adds the color to that collection's id and closes the sheet. While attached,
 * the sheet is registered on the application event bus and reloads its list on each
 * ColorCollectionsEvent; it posts HideBannerAdEvent on start and ShowBannerAdEvent on detach.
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import app.palette.util.FontNames;
import app.palette.util.HideBannerAdEvent;
import app.palette.util.PaletteUtils;
import app.palette.util.RecyclerItemClicks;
import app.palette.util.ShowBannerAdEvent;
import app.palette.util.ColorCollectionsEvent;

import com.mikepenz.iconics.IconicsDrawable;
import app.palette.model.ColorItem;

import cyralin.palette.PaletteApplication;
import cyralin.palette.R;
import cyralin.palette.model.ColorCollection;

import org.greenrobot.eventbus.Subscribe;

public class AddColorToCollectionBottomSheet extends BottomSheetDialog {

    private Context context;
    private ColorItem colorItem;
    private ColorCollectionAdapter2 collectionAdapter;
    private boolean editable = false;
    /**
     * Backing list shared by reference with the adapter; loadCollections refills this same object
     * in place, so the adapter never needs a new list.
     */
    private List<ColorCollection> collectionItems = new ArrayList<>();
    private RecyclerView collectionList;
    private LinearLayout emptyLayout;
    private ImageView imageView;
    private AppCompatButton createButton;


    public AddColorToCollectionBottomSheet(Context context, boolean editable,ColorItem colorItem) {
        super(context);
        this.context = context;
        this.editable = editable;
        this.colorItem = colorItem;
        // The layout is set here, before onCreate, so the findViewById calls in onCreate resolve
        // against it.
        setContentView(R.layout.add_color_to_collection_bottom_sheet_layout);
    }

    private void addToCollection(long collectionId) {
        PaletteUtils.addColorToCollection(colorItem, collectionId);
    }

    private void updateEmptyView(){
        if(collectionItems.isEmpty()){
            emptyLayout.setVisibility(View.VISIBLE);
        }else{
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears and refills the shared list from PaletteUtils.loadColorCollections, passing
     * afterUpdate through: false for the first load, true when an update event asked for it. It
     * then notifies the adapter and toggles the empty view, so it must not run before onCreate has
     * created the adapter and found emptyLayout.
     */
    private void loadCollections(boolean afterUpdate) {
        collectionItems.clear();
        collectionItems.addAll(PaletteUtils.loadColorCollections(afterUpdate));
        collectionAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    private void onCreateCollectionClicked(View v){
        PaletteUtils.logCustomEvent(context, "btn_create_new_collection","AddColorToCollectionBottomSheetDialog");
        showCreateCollectionDialog();
    }

    private void showCreateCollectionDialog() {
        if(context == null)return;
        // With autoDismiss off, neither button closes the dialog by itself: cancel goes through
        // dismissCreateDialog and create through createCollection, which receives the typed text.
        new MaterialDialog.Builder(context)
                .title(R.string.md_add_new_color_collection_title)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .cancelable(true)
                .typeface(FontNames.TITLE_FONT.replace("fonts/", ""), FontNames.CONTENT_FONT.replace("fonts/", "")) // set fonts for title/content
                .positiveColorRes(R.color.colorPrimary)
                .widgetColorRes(R.color.colorPrimary)
                .negativeColorRes(R.color.colorPrimary)
                .autoDismiss(false)
                .negativeText(R.string.cancel)
                .positiveText(R.string.create)
                .onNegative((dialog, which) -> {
                    dismissCreateDialog(dialog,which);
                })
                .input(R.string.md_add_new_color_collection_name_hint, 0, (dialog, input) -> {
                    createCollection(dialog,input);
                }).show();
    }

    private static void dismissCreateDialog(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    /**
     * An empty name creates nothing but still closes the dialog. Nothing here reloads the list
     * after creating; it refreshes when onUpdateList receives a ColorCollectionsEvent.
     */
    private void createCollection(MaterialDialog dialog, CharSequence input) {
        Log.d("AddColorToCollectionBot", "showAddNewColorCollectionDialog: input > " + input.toString());
        if(!input.toString().isEmpty()){
            PaletteUtils.createColorCollection(input.toString());
            PaletteUtils.logCustomEvent(context, "created_new_color_collection","AddColorToCollectionBottomSheetDialog");
        }
        dialog.dismiss();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so onUpdateList only runs while the
        // sheet is attached.
        PaletteApplication.eventBus.register(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter wraps collectionItems by reference, so refills made in loadCollections
        // appear after notifyDataSetChanged.
        collectionAdapter = new ColorCollectionAdapter2(context, collectionItems, false);

        collectionList = (RecyclerView) findViewById(R.id.recycler_view_color_collections);
        emptyLayout = findViewById(R.id.empty_layout);
        imageView = findViewById(R.id.data_image);
        createButton = findViewById(R.id.btn_create_new_collection);
        createButton.setOnClickListener(this::onCreateCollectionClicked);
        imageView.setImageDrawable(new IconicsDrawable(context, CommunityMaterial.Icon.cmd_format_color_fill).color(Color.WHITE).sizeDp(24));
        collectionList.setLayoutManager(new LinearLayoutManager(context));
        collectionList.setItemAnimator(new DefaultItemAnimator());
        collectionList.setAdapter(collectionAdapter);

        // The clicked position indexes collectionItems directly, so that list and the adapter's
        // contents must stay in step. The sheet dismisses right after adding, and detaching then
        // posts ShowBannerAdEvent.
        RecyclerItemClicks.addTo(collectionList).setOnItemClickListener(new RecyclerItemClicks.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                PaletteUtils.logCustomEvent(context, "chosen_a_color_collection_from_list","AddColorToCollectionBottomSheetDialog");
                Log.d("AddColorToCollectionBot", "onItemClicked: pos > " + position);
                addToCollection(collectionItems.get(position).getId());
                dismiss();
            }
        });
        // On first creation the list is still empty, so this first load passes false; later
        // refreshes come from onUpdateList with true.
        if(collectionItems.size() == 0){
            loadCollections(false);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregistering first stops event-driven reloads once the views are leaving. The banner
        // hidden in onStart is shown again here.
        PaletteApplication.eventBus.unregister(this);
        PaletteApplication.eventBus.post(new ShowBannerAdEvent());
        super.onDetachedFromWindow();
    }

    @Override
    public void onStart() {
        super.onStart();
        PaletteApplication.eventBus.post(new HideBannerAdEvent());
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
    }

    @Subscribe
    public void onUpdateList(ColorCollectionsEvent event){
        loadCollections(true);
    }


}
