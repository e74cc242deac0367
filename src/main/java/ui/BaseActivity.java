/*
 * Base screen that wires Google Play Billing and a rewarded ad into every activity that extends
 * it. onCreate creates and initializes a BillingProcessor only when the billing service is
 * available, and starts loading a rewarded ad for users not marked pro. The billing callbacks set
 * billingInitialized, store the pro flag in preferences and post pro-status events on the
 * application event bus; purchaseProUpgrade can only start a purchase after onBillingInitialized
 * has run. The loaded ad sits in rewardedAd, which showRewardedAd uses and the ad callbacks clear
 * and refill; earning the reward stores an unlock time and flag for the tints and shades feature.
 */
package ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.anjlab.android.iab.v3.BillingProcessor;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.List;

import app.palette.util.BeenProEvent;
import app.palette.util.BeenProEvent2;
import app.palette.util.PaletteUtils;
import util.ProStatusEvent;

import cyralin.palette.PaletteApplication;
import cyralin.palette.R;

import strings.ConstantStrings;

import dialog.UpgradeToProBottomSheet;

import com.anjlab.android.iab.v3.TransactionDetails;

import logging.AppLogger;

public class BaseActivity extends AppCompatActivity implements
        BillingProcessor.IBillingHandler {
    /**
     * Created in onCreate only when the billing service is available, so it stays null otherwise;
     * onActivityResult and onDestroy check for that.
     */
    private BillingProcessor billingProcessor;

    /**
     * Created in onCreate; every toast helper below depends on it.
     */
    private PaletteUtils utils;
    /**
     * Counts failed ad loads over the activity's whole life and is never reset here.
     */
    private int adLoadAttempts = 0;

    /**
     * Key passed to newBillingProcessor; proProductId is the one product whose purchase marks the
     * user as pro.
     */
    private String licenseKey = ConstantStrings.payloadSecond;
    private String proProductId = ConstantStrings.payloadThird;

    /**
     * Set only by onBillingInitialized; purchaseProUpgrade refuses to purchase while it is false.
     */
    private boolean billingInitialized = false;

    /**
     * The one ready ad, or null when none has loaded or after it was dismissed, failed to show or
     * failed to load.
     */
    private RewardedAd rewardedAd;

    @Override
    public void onBillingInitialized() {
        Log.d("BaseActivity", "onBillingInitialized: ");
        // Marks billing ready, then checks for an earlier pro purchase, so a past buyer is
        // restored as pro on each start.
        billingInitialized = true;
        checkPurchasedRemoveAds();
    }

    private void checkPurchasedRemoveAds() {
        Log.d("BaseActivity", "checkPurchasedRemoveAds: ");
        // When the product is not owned nothing changes, so any stored pro flag keeps its value.
        if (billingProcessor.isPurchased(proProductId)) {
            Log.d("BaseActivity", "checkPurchasedRemoveAds: OK");
            PaletteUtils.saveBooleanPreference("pro_user_enabled", true);
            refreshProStatus();

            // Unlike a fresh purchase in onProductPurchased, BeenProEvent is not posted here.
            PaletteApplication.eventBus.post(new ProStatusEvent());
            PaletteApplication.eventBus.post(new BeenProEvent2());

            PaletteUtils.logCustomEvent(BaseActivity.this, "checkPurchasedRemoveAds_TRUE", "BaseActivity");
        }
    }

    private void refreshProStatus() {
    }

    private void onRewardEarned(@NonNull RewardItem reward) {
        Log.d("BaseActivity", "The user earned the reward.");
        RewardItem rewardDetails = reward;

        Log.d("BaseActivity", "rewardDetails amount: " + rewardDetails.getAmount() +
                " type: " + rewardDetails.getType());

        // Records the unlock moment in milliseconds, then sets the unlock flag and refreshes the
        // unlock state.
        PaletteUtils.saveLongPref("unlocking_time_for_tints_n_shades_feat", System.currentTimeMillis());

        PaletteUtils.saveBoolean("unlocked_tints_n_shades_feat", true);

        PaletteUtils.updateTintsUnlockState();

        utils.showToastWithIcon(BaseActivity.this,
                getString(R.string.congrats_tints_n_shade_feat_unlocked),
                "", false, false);
    }

    // load rewarded Ad, retrying up to three times on failure
    private void loadRewardedAd() {

        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(BaseActivity.this, getString(R.string.tints_and_shades_feat_rewarded),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        rewardedAd = ad;
                        Log.d("BaseActivity", "Ad was loaded.");

                        // Set the ad and full screen content callbacks.
                        rewardedAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdImpression() {
                                        Log.d("BaseActivity", "Ad recorded an impression.");
                                    }

                                    @Override
                                    public void onAdClicked() {
                                        Log.d("BaseActivity", "Ad was clicked.");
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        Log.d("BaseActivity", "Ad dismissed fullscreen content.");
                                        // Clears the used ad and loads the next one right away, so
                                        // a later showRewardedAd finds a fresh ad.
                                        rewardedAd = null;

                                        loadRewardedAd();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when ad fails to show.
                                        Log.e("BaseActivity", "Ad failed to show fullscreen content.");
                                        // A failed show only clears the ad and starts no reload,
                                        // so showRewardedAd reports not ready until another load
                                        // succeeds.
                                        rewardedAd = null;

                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        Log.d("BaseActivity", "Ad showed fullscreen content.");

                                    }

                                });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d("BaseActivity", loadAdError.toString());
                        rewardedAd = null;

                        ++adLoadAttempts;
                        // Example: failures one to three raise the count to 1, 2 and 3 and each
                        // retries; the fourth makes it 4 and loading stops.
                        if (adLoadAttempts <= 3) {
                            loadRewardedAd();
                        }

                    }
                });
    }

    public void purchaseProUpgrade() {
        // Before onBillingInitialized, shows an error, adds a second toast when the billing
        // service is missing entirely, and returns without purchasing.
        if (!billingInitialized) {
            utils.showShortToast("Error: Billing not initialized.");
            if (!BillingProcessor.isIabServiceAvailable(this)) {
                // google play billing not available
                utils.showToastWithIcon(BaseActivity.this,
                        getString(R.string.billing_service_not_available),
                        "", false, false);
            }

            return;
        }
        if (billingProcessor.isInitialized()) {
            // The outcome arrives later through onProductPurchased or onBillingError.
            billingProcessor.purchase(BaseActivity.this, proProductId);

        } else {
            utils.showToast(BaseActivity.this, "Error: Billing not initialized.",
                    "", false);
        }
    }

    public void showRewardedAd() {
        if (rewardedAd != null) {
            // The reward callback runs only if the user earns the reward; clearing and reloading
            // the ad happen later in onAdDismissedFullScreenContent.
            rewardedAd.show(BaseActivity.this, rewardItem -> {
                // Handle the reward.
                onRewardEarned(rewardItem);
            });
        } else {
            Log.d("BaseActivity", "The rewarded ad wasn't ready yet.");

            utils.showToast(BaseActivity.this
                    , getString(R.string.rewarded_ad_not_ready_yet)
                    , "",
                    false);
        }
    }


    // show upgrade to pro sheet
    public void showUpgradeSheet() {
        DialogFragment bottomSheetDialogFragment
                = new UpgradeToProBottomSheet();

        // The style is set before show so the sheet is created with the premium bottom-sheet
        // theme.
        bottomSheetDialogFragment.setStyle(
                DialogFragment.STYLE_NORMAL,
                R.style.AppBottomSheetDialogThemePremium
        );
        bottomSheetDialogFragment.show(getSupportFragmentManager(),
                "UpgradeToProBottomSheetDialog");

    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Only logs owned products and subscriptions; pro status is not changed here.
        List<String> ownedManagedProductsList =
                billingProcessor.listOwnedProducts();

        for (String ownedManagedProduct : ownedManagedProductsList) {
            AppLogger.log("Owned Managed Product: " + ownedManagedProduct);
        }

        List<String> ownedSubsProductsList =
                billingProcessor.listOwnedSubscriptions();

        for (String ownedSubsProduct : ownedSubsProductsList) {
            AppLogger.log("Owned Subscription: " + ownedSubsProduct);
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Code 3 is only logged as an analytics event with nothing shown; any other code shows a
        // short toast and an icon toast with the code appended.
        if (errorCode == 3) {
            PaletteUtils.logCustomEvent(this, "onBillingError errorCode: "
                    + errorCode, "MainActivity");

        } else {
            utils.showShortToast("onBillingError: " + errorCode);

            utils.showToastWithIcon(this,
                    getString(R.string.no_purchase) + errorCode,
                    "",
                    false,
                    false);
        }
    }

    @Override
    public void onProductPurchased(String productId,
                                   TransactionDetails details) {
        // Other products are ignored; for the pro product the flag is saved before the events are
        // posted.
        if (productId.equals(proProductId)) {
            PaletteUtils.saveBooleanPreference("pro_user_enabled",
                    true);

            refreshProStatus();

            utils.showToast(this, getString(R.string.welcome_pro_user), "", false);

            PaletteApplication.eventBus.post(new ProStatusEvent());
            PaletteApplication.eventBus.post(new BeenProEvent2());
            PaletteApplication.eventBus.post(new BeenProEvent());


            PaletteUtils.logCustomEvent(BaseActivity.this, "new_pro_user", "BaseActivity");

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first, since the ad and billing callbacks started below show toasts through
        // it.
        utils = new PaletteUtils(this);

        // Without the billing service the processor stays null, no billing callback arrives, and
        // billingInitialized stays false.
        if (BillingProcessor.isIabServiceAvailable(this)) {
            billingProcessor =
                    BillingProcessor.newBillingProcessor(this, licenseKey, this);

            billingProcessor.initialize();
        }

        // Pro users never load an ad, so showRewardedAd reports it as not ready for them.
        if (!PaletteUtils.isProUser()) {
            // Use an activity context to get the rewarded ad.
            loadRewardedAd();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets the billing processor take the purchase flow's result first; results it does not
        // handle, or all results when billing is absent, go to the default handling.
        if (billingProcessor == null
                || !billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (billingProcessor != null) {
            // Releases the billing connection before teardown; skipped when billing was never
            // created.
            billingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the tints and shades unlock state each time the screen comes back to the
        // foreground.
        PaletteUtils.updateTintsUnlockState();
    }


}
