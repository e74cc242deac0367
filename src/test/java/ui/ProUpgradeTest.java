/*
 * Checks the routes to pro features from MainActivity under Robolectric: the billing sheet, the
 * unlock dialog's rewarded-ad offer, the reward itself and a completed purchase. No rewarded ad
 * loads and billing reports itself unavailable, so the first two tests expect failure toasts. The
 * reward test instead sets BaseActivity's rewardedAd field, by reflection, to an ad that grants
 * its reward at once. State passes through PaletteUtils, whose pro and unlock checks the tests
 * read after each step.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.palette.util.PaletteUtils;
import cyralin.palette.MainActivity;
import cyralin.palette.R;
import cyralin.palette.TestSupport;
import strings.ConstantStrings;

@RunWith(RobolectricTestRunner.class)
public class ProUpgradeTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void upgradeButtonLeadsToBillingNotAvailable() throws Exception {
        TestSupport.showTab(activity, 1).findViewById(R.id.btn_upgrade_to_pro).performClick();
        // The sheet is added asynchronously, so the test first waits for the fragment to appear by
        // its tag and then waits for its view before clicking inside it.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("UpgradeToProBottomSheetDialog") != null);
        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("UpgradeToProBottomSheetDialog");
        TestSupport.waitFor(() -> sheet.getView() != null);

        sheet.getView().findViewById(R.id.btn_upgrade_now).performClick();
        // Idling lets any work the click posted run, so the toast exists before toastText reads
        // it.
        TestSupport.idle();

        assertEquals(activity.getString(R.string.billing_service_not_available), TestSupport.toastText());
        // A failed billing attempt must leave the user without pro.
        assertFalse(PaletteUtils.isProUser());
    }

    @Test
    public void unlockDialogOffersAnAdThatIsNotReady() throws Exception {
        PaletteUtils.showUnlockProDialog(activity);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The test expects the NEUTRAL action to offer the ad; with none loaded it must show
        // rewarded_ad_not_ready_yet and leave tints locked.
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        TestSupport.idle();

        assertEquals(activity.getString(R.string.rewarded_ad_not_ready_yet), TestSupport.toastText());
        assertFalse(PaletteUtils.isTintsAndShadesUnlocked());
    }

    /**
     * The reward path, reached by the test's own ad: tints and shades open for one day.
     */
    @Test
    public void rewardUnlocksTintsForOneDay() throws Exception {
        // getDeclaredField finds only fields declared on the named class, so the field is looked
        // up on BaseActivity, which the activity must extend for field.set to succeed.
        Field field = BaseActivity.class.getDeclaredField("rewardedAd");
        field.setAccessible(true);
        // The fake ad ignores the content callback and, when shown, calls the reward listener at
        // once with amount 1 and type "unlock", so showRewardedAd runs the reward path
        // synchronously.
        field.set(activity, new RewardedAd() {
            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            }

            @Override
            public void show(Activity shownOn, OnUserEarnedRewardListener listener) {
                listener.onUserEarnedReward(new RewardItem() {
                    public int getAmount() {
                        return 1;
                    }

                    public String getType() {
                        return "unlock";
                    }
                });
            }
        });
        assertFalse(PaletteUtils.isTintsAndShadesUnlocked());

        activity.showRewardedAd();
        // This is checked right after showRewardedAd with no idle, so the unlock must be recorded
        // inside the listener call.
        assertTrue(PaletteUtils.isTintsAndShadesUnlocked());
        assertEquals(activity.getString(R.string.congrats_tints_n_shade_feat_unlocked), TestSupport.toastText());

        // Moving the saved unlock time back 25 hours (25 * 60 * 60 * 1000 = 90,000,000 ms), past
        // one day, must lock the feature again.
        PaletteUtils.saveLongPref("unlocking_time_for_tints_n_shades_feat",
                System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        assertFalse(PaletteUtils.isTintsAndShadesUnlocked());
    }

    @Test
    public void purchaseMakesProAndHidesUpgradeButtonsAndBanner() throws Exception {
        // Both tabs are shown first so that their views exist when the purchase arrives; the
        // collections tab's upgrade button starts out visible.
        View addPhoto = TestSupport.showTab(activity, 1);
        View collections = TestSupport.showTab(activity, 3);
        assertEquals(View.VISIBLE, collections.findViewById(R.id.btn_upg_pro_for_unlimited_coll).getVisibility());

        // The billing callback is called directly, with payloadThird as the first argument and
        // null as the second, so no billing service is involved.
        activity.onProductPurchased(ConstantStrings.payloadThird, null);
        // Idling lets any UI updates posted to the main looper run before the checks.
        TestSupport.idle();

        assertTrue(PaletteUtils.isProUser());
        assertEquals(View.GONE, collections.findViewById(R.id.btn_upg_pro_for_unlimited_coll).getVisibility());
        // A pro user must also lose the banner ad container.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view_container).getVisibility());
        assertEquals(activity.getString(R.string.you_are_a_pro_user),
                ((Button) addPhoto.findViewById(R.id.btn_upgrade_to_pro)).getText().toString());
    }
}
