/*
 * Helpers shared by the Robolectric tests: they reset static app state, start the feed server and
 * drive the main looper, which runs only when idled. Helpers that trigger work, such as click and
 * showTab, idle the looper afterwards so posted work has run before the caller asserts. waitFor
 * covers work that finishes on other threads.
 */
package cyralin.palette;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

import app.palette.util.PaletteUtils;
import feed.FeedServer;
import strings.ConstantStrings;

/**
 * Shared by the tests: a fresh start for the app's static state, waiting on the main looper, and
 * the feed stand-in.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Statics live as long as the test JVM, while Robolectric gives each test a new application
     * and empty preferences: drop PaletteUtils' cached preferences and lists, as a new process
     * would have none.
     */
    public static void freshStart() throws Exception {
        // Resets every static, non-final field of PaletteUtils whose type is an object other than
        // String; primitive and String fields keep their values.
        for (Field field : PaletteUtils.class.getDeclaredFields()) {
            int mods = field.getModifiers();
            if (Modifier.isStatic(mods) && !Modifier.isFinal(mods) && !field.getType().isPrimitive()
                    && !field.getType().equals(String.class)) {
                field.setAccessible(true);
                Object value = field.get(null);
                // Lists whose name ends in Backup are emptied in place rather than nulled, so the
                // same list object stays referenced; any other reference field becomes null.
                if (value instanceof List && field.getName().endsWith("Backup")) {
                    ((List<?>) value).clear();
                } else {
                    field.set(null, null);
                }
            }
        }
        // These are set after the loop so all three start at 0 whatever their type, since the loop
        // leaves primitive fields as they were.
        PaletteUtils.paletteSource = 0;
        MainActivity.favouriteType = 0;
        MainActivity.collectionType = 0;
    }

    /**
     * Runs the main looper until the condition holds (Glide, Palette and Volley deliver there).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds of idle and a 25 ms sleep, about 15 seconds, stopping as soon as the
        // condition holds; the sleep lets other threads finish and post.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle and check, so a result posted during the final sleep still counts before
        // the failure is thrown.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /**
     * Starts the feed stand-in on a free port over dataDir and points the app's feed setting at it.
     */
    public static FeedServer startFeed(File dataDir) throws Exception {
        FeedServer feed = FeedServer.start(0, dataDir);
        ConstantStrings.feedUrl = feed.baseUrl();
        return feed;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        // Idles after the click so whatever the click posted has run before the caller looks.
        idle();
    }

    /**
     * Selects a tab of MainActivity and returns the view of the fragment it shows.
     */
    public static View showTab(MainActivity activity, int index) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Fragments of other tabs may be alive as well, so the one with the user-visible hint
            // and a view is taken, and the first match wins.
            if (f.getUserVisibleHint() && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no tab shown");
    }

    /**
     * The text of the latest toast: the app's toasts carry it in their own view.
     */
    public static String toastText() {
        // Fails with a NullPointerException if no toast has been shown since ShadowToast was last
        // reset.
        return ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.toast_action_view_text)).getText().toString();
    }

    /**
     * The list, measured and laid out so its rows exist.
     */
    public static RecyclerView laidOut(View parent, int id) {
        RecyclerView list = parent.findViewById(id);
        // Measures and lays the list out at exactly 1000 by 2000 pixels so the adapter binds the
        // rows that fit in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Asserts that each row of a palette list colours as many of its six tiles as its palette
     * has colours, and leaves the others bare.
     */
    public static void assertTiles(RecyclerView list, int... colourCounts) {
        int[] tiles = {R.id.color_tile_1, R.id.color_tile_2, R.id.color_tile_3,
                R.id.color_tile_4, R.id.color_tile_5, R.id.color_tile_6};
        for (int row = 0; row < colourCounts.length; row++) {
            // Throws if a row has no bound holder, so the list must be laid out first, as laidOut
            // does.
            View card = list.findViewHolderForAdapterPosition(row).itemView;
            for (int t = 0; t < tiles.length; t++) {
                // Tile t must be coloured exactly when t is below the row's count: with a count of
                // 4, tiles 1 to 4 need a background and tiles 5 and 6 none.
                org.junit.Assert.assertEquals("row " + row + " tile " + (t + 1), t < colourCounts[row],
                        card.findViewById(tiles[t]).getBackground() != null);
            }
        }
    }
}
