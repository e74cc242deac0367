/*
 * Fragment screen that sends an image into PaletteActivity by one of three routes: a camera
 * capture, a gallery pick, or a typed or pasted URL. It also opens a dialog with a rate option, a
 * tints-and-shades sheet gated on pro or unlock status, and an upgrade action that posts ProEvent.
 * onCreateView binds the views and listeners, and onActivityCreated then sizes the spacer views
 * and creates photoHelper, which the URL and camera paths depend on. launchCamera stores photoUri,
 * which onActivityResult reads back and which survives recreation through the saved state. The
 * fragment joins the event bus in onAttach and leaves it in onDestroy, so onProUpdate can refresh
 * the upgrade label.
 */
package photograph;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;

import app.palette.ui.ColorTintsShadesBottomSheetDialog;

import app.palette.util.FontNames;
import app.palette.util.PaletteUtils;
import app.palette.util.ProEvent;
import util.ProUpdateEvent;

import ui.DimensionUtils;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.mikepenz.iconics.IconicsDrawable;

import cyralin.palette.PaletteApplication;
import cyralin.palette.R;
import cyralin.palette.palette.PaletteActivity;

import com.google.android.gms.ads.AdSize;

import org.greenrobot.eventbus.Subscribe;

public class AddPhotographFragment extends Fragment implements View.OnClickListener {

    /**
     * Assigned in onCreateView and null before it, which is why onProUpdate checks upgradeButton
     * before touching it.
     */
    private Button takePhotoButton, chooseFromLibraryButton, openImageUrlButton, otherButton, tintsButton, upgradeButton;
    private AppCompatImageView lockIcon;
    private View topEmptyView, bottomEmptyView;

    private RelativeLayout layout;

    /**
     * The two request codes must differ, because onActivityResult tells the camera result from the
     * gallery result only by this number.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 100;
    private static final int PICK_IMAGE_FROM_LIBRARY = 101;
    /**
     * Written by launchCamera just before the camera starts and read in onActivityResult, because
     * the camera result normally carries no data uri of its own.
     */
    private Uri photoUri;

    /**
     * Null until onActivityCreated; the URL dialog and the camera error toast both call it, so
     * they must not run before then.
     */
    private PaletteUtils photoHelper;

    public AddPhotographFragment() {

    }

    /**
     * createTempFile puts a generated string between the prefix and ".jpg", so two captures in the
     * same second still get distinct files; if getExternalFilesDir returns null, createTempFile
     * falls back to the default temp directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * Each click handler starts its action first and then logs an event named after the button,
     * with this screen's name as the second label.
     */
    private void onTakePhotoClick(View v) {
        launchCamera();
        PaletteUtils.logCustomEvent(getActivity(), "btn_take_photo", "AddPhotographFragment");
    }

    private void onChooseFromLibraryClick(View v) {
        launchImagePicker();
        PaletteUtils.logCustomEvent(getActivity(), "btn_choose_from_library", "AddPhotographFragment");
    }

    private void onOpenImageUrlClick(View v) {
        showOpenImageUrlDialog();
        PaletteUtils.logCustomEvent(getActivity(), "btn_open_image_url", "AddPhotographFragment");
    }

    private void onOtherClick(View v) {
        showOtherDialog();
        PaletteUtils.logCustomEvent(getActivity(), "btn_other", "AddPhotographFragment");
    }

    private void onTintsClick(View v) {

        // The sheet opens if either flag is true; otherwise only the unlock dialog shows, and
        // nothing is logged for the click.
        if (!PaletteUtils.isProUser() && !PaletteUtils.isTintsAndShadesUnlocked()) {
            PaletteUtils.showUnlockProDialog(getActivity());
            return;
        }

        ColorTintsShadesBottomSheetDialog bottomDialogFragment = ColorTintsShadesBottomSheetDialog.newInstance(Color.BLACK, null, 104, -1L, true);
        bottomDialogFragment.show(getActivity().getSupportFragmentManager(), "ColorTintsShadesBSD");
        PaletteUtils.logCustomEvent(getActivity(), "btn_generate_tints_n_shades", "AddPhotographFragment");
    }

    private void onUpgradeClick(View v) {
        // Only posts ProEvent on the app-wide bus; this fragment does not handle that event
        // itself.
        PaletteApplication.eventBus.post(new ProEvent());
        PaletteUtils.logCustomEvent(getActivity(), "btn_upgrade_to_pro", "AddPhotographFragment");
    }

    /**
     * Handler for the Paste button; the dialog sets autoDismiss(false), so it stays open and the
     * pasted text lands in its input field for the user to confirm.
     */
    private void pasteUrlFromClipboard(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

        String url = null;
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        if (!(clipboard.hasPrimaryClip())) {
            // There is nothing available on the clipboard
        } else {

            // Get the clip data
            ClipData clipData = clipboard.getPrimaryClip();

            // Get the clip data description
            ClipDescription description = clipData.getDescription();

            // Only plain-text clips are read, and only their first item; any other clip leaves url
            // null and the input unchanged.
            if (!description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                // Not a text clip
            } else {
                // This is a text clip
                ClipData.Item clipText = clipData.getItemAt(0);
                url = clipText.getText().toString();
            }
        }

        // TextUtils.isEmpty also returns true for null, so an empty clip never overwrites what the
        // user already typed.
        if (url != null && !TextUtils.isEmpty(url)) {
            dialog.getInputEditText().setText(url);
        }
    }

    /**
     * Static Cancel handler; with autoDismiss(false) the dialog closes only when a handler
     * dismisses it.
     */
    private static void dismissDialog(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();
    }

    /**
     * Input callback of the URL dialog: it normalizes the text with ensureHttpPrefix, then checks
     * the result with URLUtil.isValidUrl.
     */
    private void openUrlFromInput(@NonNull MaterialDialog dialog, @NonNull CharSequence input) {

        String imageUrl = photoHelper.ensureHttpPrefix(input.toString());
        // The dialog is dismissed only on a valid URL; an invalid one shows a toast and leaves the
        // dialog open so the text can be corrected.
        if (URLUtil.isValidUrl(imageUrl)) {
            // open image from url
            Intent startIntent = new Intent(getActivity(), PaletteActivity.class);
            // PaletteActivity receives REQUEST_CODE_104 under "from" and the URL under "url"; the
            // camera path and the gallery path send "uri" instead.
            startIntent.putExtra("from", PaletteUtils.REQUEST_CODE_104);
            startIntent.putExtra("url", imageUrl);
            getActivity().startActivity(startIntent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_slide_out_left);
            dialog.dismiss();
        } else {
            photoHelper.showToastWithIcon(getActivity(), getString(R.string.invalid_url), "#ffffff", false, false);
        }
    }

    /**
     * Dismisses the dialog before rateApp so it is already gone when the store or browser screen
     * appears.
     */
    private void onRateNowClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();
        PaletteUtils.rateApp(getActivity());
    }

    private void showOpenImageUrlDialog() {

        // A detached fragment has no activity to build the dialog from, so the call returns with
        // no dialog.
        if (getActivity() == null) {
            return;
        }

        // Both typeface names have the "fonts/" prefix stripped from the FontNames paths, so the
        // builder gets bare file names.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.md_open_image_url_title)
                .inputType(InputType.TYPE_TEXT_VARIATION_URI)
                .cancelable(true)
                .typeface(FontNames.TITLE_FONT.replace("fonts/", ""), FontNames.CONTENT_FONT.replace("fonts/", ""))
                .positiveColorRes(R.color.colorPrimary)
                .negativeColorRes(R.color.colorPrimary)
                .neutralColorRes(R.color.colorPrimary)
                .widgetColorRes(R.color.colorPrimary)
                .autoDismiss(false)
                .positiveText(R.string.paste)
                .onPositive(this::pasteUrlFromClipboard)
                .negativeText(R.string.cancel)
                .onNegative(AddPhotographFragment::dismissDialog)
                .input(R.string.md_open_image_url_hint, 0, this::openUrlFromInput)
                .show();
    }

    /**
     * Built with build() rather than show() so that the window animation style can be set before
     * the dialog appears.
     */
    private void showOtherDialog() {

        if (getActivity() == null) {
            return;
        }

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.md_other_title)
                .customView(R.layout.mt_dlg_other, true)
                .neutralText(R.string.okay)
                .cancelable(true)
                .typeface(FontNames.TITLE_FONT.replace("fonts/", ""), FontNames.CONTENT_FONT.replace("fonts/", ""))
                .positiveColorRes(R.color.colorPrimary)
                .negativeColorRes(R.color.colorPrimary)
                .neutralColorRes(R.color.colorPrimary)
                .widgetColorRes(R.color.colorPrimary)
                .positiveText(R.string.rate_now)
                .onPositive(this::onRateNowClick)
                .build();

        // getWindow can be null, and in that case the dialog shows with its default animation.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.Animations_MaterialDialogs_Normal;
        }

        dialog.show();
    }

    private void updateUpgradeButtonText() {
        upgradeButton.setText(getString(PaletteUtils.isProUser() ? R.string.you_are_a_pro_user : R.string.pro));
    }

    /**
     * Shows an open lock under the same rule that onTintsClick uses to let the sheet open: pro
     * user or tints unlocked.
     */
    private void updateLockIcon() {

        if (PaletteUtils.isProUser()) {
            lockIcon.setImageResource(R.drawable.ic_baseline_lock_open_24);
            return;
        }

        lockIcon.setImageResource(PaletteUtils.isTintsAndShadesUnlocked() ? R.drawable.ic_baseline_lock_open_24 : R.drawable.ic_baseline_lock_24);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume because the unlock state may change while another screen is in
        // front, and no event updates the lock icon.
        updateLockIcon();
    }

    public void launchImagePicker() {
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Start the Intent
        startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.pick_image_from_library)), PICK_IMAGE_FROM_LIBRARY);
    }

    public void launchCamera() {

        // Returns with no camera launch when the permission check fails; the user has to tap the
        // button again afterwards.
        if (!PaletteUtils.hasCameraAndStoragePermission(getActivity())) {
            return;
        }

        // open camera

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app handles image capture, and then the tap does
        // nothing.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            // On failure the toast shows the exception message and photoFile stays null, so the
            // camera is not started.
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                photoHelper.showShortToast(getString(R.string.error) + " " + ex.getLocalizedMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                // Create the uri depending on the device's OS.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    // This is for API 19 KitKat and below
                    photoUri = Uri.fromFile(photoFile);
                } else {
                    // The authority is the package name plus ".provider" and must match a
                    // FileProvider declared in the manifest, otherwise getUriForFile throws
                    // IllegalArgumentException.
                    photoUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", photoFile);
                }

                // Open the Camera Application
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // With EXTRA_OUTPUT set, the camera writes to photoUri and its result intent may
                // carry no data, so onActivityResult checks photoUri and not data.
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so the spacer views and buttons are already bound here.
        super.onActivityCreated(savedInstanceState);

        // size the empty views

        topEmptyView.getLayoutParams().height = AdSize.BANNER.getHeightInPixels(getActivity());
        // Both spacers take the height of a standard banner ad in pixels for the current density.
        bottomEmptyView.getLayoutParams().height = AdSize.BANNER.getHeightInPixels(getActivity());

        photoHelper = new PaletteUtils(getActivity());

        // camera button

        IconicsDrawable cameraDrawable = new IconicsDrawable(getActivity(), CommunityMaterial.Icon.cmd_camera).color(Color.WHITE).sizeDp(16);
        takePhotoButton.setCompoundDrawables(cameraDrawable, null, null, null);

        // choose button

        IconicsDrawable folderDrawable = new IconicsDrawable(getActivity(), CommunityMaterial.Icon.cmd_folder).color(Color.WHITE).sizeDp(16);
        chooseFromLibraryButton.setCompoundDrawables(folderDrawable, null, null, null);

        // open image url button

        IconicsDrawable urlDrawable = new IconicsDrawable(getActivity(), CommunityMaterial.Icon.cmd_earth).color(Color.WHITE).sizeDp(16);
        openImageUrlButton.setCompoundDrawables(urlDrawable, null, null, null);

        // other button

        IconicsDrawable shareDrawable = new IconicsDrawable(getActivity(), CommunityMaterial.Icon.cmd_share_variant).color(Color.WHITE).sizeDp(16);
        otherButton.setCompoundDrawables(shareDrawable, null, null, null);

        // upgrade button

        IconicsDrawable proDrawable = new IconicsDrawable(getActivity(), CommunityMaterial.Icon.cmd_crown).color(Color.WHITE).sizeDp(18);
        upgradeButton.setCompoundDrawables(proDrawable, null, null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick returns RESULT_CANCELED and falls through both branches, so the screen
        // stays as it is.
        if (requestCode == PICK_IMAGE_FROM_LIBRARY && resultCode == Activity.RESULT_OK && (data != null && data.getData() != null)) {

            Uri uri = data.getData();

            // Any exception while starting PaletteActivity is printed and swallowed, and the user
            // stays on this screen.
            try {
                Intent startIntent = new Intent(getActivity(), PaletteActivity.class);
                startIntent.putExtra("from", PaletteUtils.REQUEST_CODE_102);
                startIntent.putExtra("uri", uri.toString());
                startActivity(startIntent);

                if (getActivity() != null)
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_slide_out_left);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK && photoUri != null) {
            // The camera branch sends REQUEST_CODE_101 and the stored photoUri; the gallery branch
            // sends REQUEST_CODE_102 and the picked uri.
            Intent startIntent = new Intent(getActivity(), PaletteActivity.class);
            startIntent.putExtra("from", PaletteUtils.REQUEST_CODE_101);
            startIntent.putExtra("uri", photoUri.toString());
            startActivity(startIntent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out_slide_out_left);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The registration from onAttach stays in place until onDestroy, so onProUpdate can be
        // called while the fragment has no view.
        PaletteApplication.eventBus.register(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera app may outlive this process, so the uri it writes to comes back with the state.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photo_uri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // photoUri may still be null here, and then onCreate restores null, so a later camera
        // result is ignored.
        outState.putParcelable("photo_uri", photoUri);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.add_photograph, container, false);

        // A RelativeLayout cast is required because setPadding is applied to this root layout
        // below.
        layout = (RelativeLayout) view.findViewById(R.id.add_photo_layout);

        if (getActivity() != null) {
            int bannerHeight = AdSize.BANNER.getHeightInPixels(getActivity());
            // The bottom padding is the banner height plus 24dp. For example, 100 plus 48 px at 2x
            // density gives 148 px.
            int bottomPadding = bannerHeight + DimensionUtils.dpToPx(getActivity(), 24.0F);
            layout.setPadding(0, 0, 0, bottomPadding);
        }

        takePhotoButton = (Button) view.findViewById(R.id.btn_take_photo);
        takePhotoButton.setOnClickListener((v) -> onTakePhotoClick(v));
        chooseFromLibraryButton = (Button) view.findViewById(R.id.btn_choose_from_library);
        chooseFromLibraryButton.setOnClickListener((v) -> onChooseFromLibraryClick(v));
        openImageUrlButton = (Button) view.findViewById(R.id.btn_open_image_url);
        openImageUrlButton.setOnClickListener((v) -> onOpenImageUrlClick(v));
        otherButton = (Button) view.findViewById(R.id.btn_other);
        otherButton.setOnClickListener((v) -> onOtherClick(v));
        tintsButton = (Button) view.findViewById(R.id.btn_generate_tints_n_shades);
        lockIcon = (AppCompatImageView) view.findViewById(R.id.iv_generate_tints_n_shades_lock);
        // Must run after lockIcon is assigned on the line above, or updateLockIcon would
        // dereference null.
        updateLockIcon();
        tintsButton.setOnClickListener((v) -> onTintsClick(v));
        upgradeButton = (Button) view.findViewById(R.id.btn_upgrade_to_pro);
        // Sets the initial label; later changes to pro status reach the button through
        // onProUpdate.
        updateUpgradeButtonText();
        upgradeButton.setOnClickListener((v) -> onUpgradeClick(v));

        // Only looked up here; onActivityCreated sets their heights once the activity exists.
        topEmptyView = view.findViewById(R.id.empty_view_top);
        bottomEmptyView = view.findViewById(R.id.empty_view_bottom);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Routes by view id: only the camera and library ids act, and any other id is ignored.
        switch (v.getId()) {
            case R.id.btn_take_photo:
                launchCamera();
                break;
            case R.id.btn_choose_from_library:
                launchImagePicker();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, so no further ProUpdateEvent reaches this fragment.
        PaletteApplication.eventBus.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onProUpdate(ProUpdateEvent event) {
        // Both checks are needed because events can arrive before onCreateView binds the button,
        // or after the fragment detaches, when getString would throw.
        if (upgradeButton != null && getActivity() != null) {
            updateUpgradeButtonText();
        }
    }
}
