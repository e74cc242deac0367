/*
 * Runs MainActivity, whose Popular tab is PopularFragment, against a FeedServer that serves JSON
 * pages and images from a folder, and checks the list, progress, empty and error views. The
 * fragment asks for pages on first load, on scroll, on pull-to-refresh and on retry, and gets
 * whatever the folder holds at that moment. Each test therefore builds its own folder and rewrites
 * page files between steps. Pages arrive asynchronously, so checks wait through
 * TestSupport.waitFor; tearDown stops any server a test stored in feed.
 */
package app.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.palette.model.PendingItem;
import app.palette.util.PaletteUtils;
import cyralin.palette.MainActivity;
import cyralin.palette.R;
import cyralin.palette.TestSupport;
import cyralin.palette.palette.PaletteActivity;
import feed.FeedServer;
import strings.ConstantStrings;

/**
 * The Popular tab from the start: MainActivity shows it first and it loads the feed stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PopularFragmentTest {
    /**
     * Holds the copied feed folders; the rule deletes them after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set only by tests that start a server through TestSupport; tearDown stops it when it is
     * non-null.
     */
    private FeedServer feed;
    private MainActivity activity;
    private View root;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshStart();
    }

    @After
    public void tearDown() {
        if (feed != null) {
            feed.stop();
        }
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Finds the PopularFragment among the fragments MainActivity has added; get() throws if it
        // is absent.
        root = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PopularFragment).findFirst().get().getView();
        list = root.findViewById(R.id.recycler_view);
    }

    private int count() {
        return list.getAdapter().getItemCount();
    }

    private boolean shown(int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the photo at position and returns the activity that the tap started. */
    private Intent tap(int position) throws Exception {
        // RecyclerView binds only rows near the screen, so the row is scrolled to and waited for
        // before its thumbnail is tapped.
        list.scrollToPosition(position);
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Pulls to refresh: the spinner shows and the layout's listener runs, as a swipe does. */
    private void pullToRefresh() throws Exception {
        // setRefreshing(true) only shows the spinner and does not call the refresh listener, so
        // the listener is read from SwipeRefreshLayout's private mListener field and called
        // directly.
        SwipeRefreshLayout refresh = root.findViewById(R.id.swipe_refresh_layout);
        refresh.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The spinner turns off when the reload has finished, so the caller checks the list only
        // after the refresh.
        TestSupport.waitFor(() -> !refresh.isRefreshing());
    }

    private static String read(String path) throws Exception {
        // Reads a whole page as UTF-8 text so tests can splice its JSON array.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** A feed folder with the stand-in's images and no pages yet. */
    private File copyFeed() throws Exception {
        // Only the img folder is copied; each test writes its own page files, and a page with no
        // file answers 404.
        File copy = temp.newFolder("feed");
        Files.createDirectories(copy.toPath().resolve("img"));
        for (File file : new File("stubs/feed/img").listFiles()) {
            Files.copy(file.toPath(), copy.toPath().resolve("img").resolve(file.getName()));
        }
        return copy;
    }

    @Test
    public void firstPageFillsTheListScrollingLoadsNextPagesAndATapOpensThePalette() throws Exception {
        // page 1 gets 9 photos, more than the screen and the listener's threshold of 5 rows, so
        // only scrolling asks for page 2 (2 photos) and page 3 (1 photo)
        File dir = copyFeed();
        String first = read("stubs/feed/1.json");
        // Strips the array's outer brackets, leaving its photo objects joined by commas, ready to
        // be written several times into one array.
        String photos = first.trim().substring(1, first.trim().length() - 1);
        // Writing the photos three times gives nine; replacing "fd01 after a quote gives the
        // copies ids that start fd11 and fd21, so all nine rows have distinct ids.
        Files.write(dir.toPath().resolve("1.json"), ("[" + photos + "," + photos.replace("\"fd01", "\"fd11")
                + "," + photos.replace("\"fd01", "\"fd21") + "]").getBytes(StandardCharsets.UTF_8));
        Files.copy(new File("stubs/feed/2.json").toPath(), dir.toPath().resolve("2.json"));
        Files.copy(new File("stubs/feed/3.json").toPath(), dir.toPath().resolve("3.json"));
        feed = TestSupport.startFeed(dir);
        start();
        // Also waits for a laid-out row so the first tap can find its view holder.
        TestSupport.waitFor(() -> count() == 9 && list.getChildCount() > 0);
        assertFalse(shown(R.id.progress_bar));
        assertEquals("fd01a1", tap(0).getStringExtra("id"));

        // the next page is announced as inserted after the rows already shown
        List<String> inserted = new ArrayList<>();
        // Records each insertion as start+count; "9+2" shows that page 2 was appended at index 9
        // with two rows and did not replace the list.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        // Scrolling to the last row comes within the listener's threshold and loads page 2;
        // scrolling to row 10 then loads page 3, which makes 12.
        list.scrollToPosition(8);
        TestSupport.waitFor(() -> count() >= 11);
        assertEquals("9+2", inserted.get(0));
        list.scrollToPosition(10);
        TestSupport.waitFor(() -> count() == 12);
        // Row 11 is page 3's single photo; its intent opens PaletteActivity in mode 103 with the
        // id, a URL built on the server's base URL, and the author fields.
        Intent intent = tap(11);
        assertEquals(PaletteActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(103, intent.getIntExtra("from", 0));
        assertEquals("fd03f6", intent.getStringExtra("id"));
        assertEquals(feed.baseUrl() + "img/p6.png?ixid=1&w=1080&fit=max", intent.getStringExtra("url"));
        assertEquals("Sam Hale", intent.getStringExtra("author"));
        assertEquals(feed.baseUrl() + "users/sam_hale", intent.getStringExtra("authorPage"));
        assertEquals("2024-02-25T19:20:00Z", intent.getStringExtra("createdAt"));
        // Row 9 is page 2's first photo, right after the nine from page 1.
        assertEquals("fd02d4", tap(9).getStringExtra("id"));
    }

    @Test
    public void emptyFeedShowsTheEmptyViewAndPullToRefreshPutsOnlyNewPhotosOnTopToBeFavourited() throws Exception {
        File dir = copyFeed();
        Path page = dir.toPath().resolve("1.json");
        // An empty array as page 1 gives no photos, so the empty view shows and the list is
        // hidden.
        Files.write(page, "[]".getBytes(StandardCharsets.UTF_8));
        feed = TestSupport.startFeed(dir);
        start();
        TestSupport.waitFor(() -> shown(R.id.empty_view_top));
        assertFalse(shown(R.id.recycler_view));

        // one page only: the next pages answer 404, which leaves a shown list as it is
        String first = read("stubs/feed/1.json");
        // The full page is written only now, so it is loaded by the pull-to-refresh.
        Files.write(page, first.getBytes(StandardCharsets.UTF_8));
        pullToRefresh();
        TestSupport.waitFor(() -> count() == 3);
        assertFalse(shown(R.id.empty_view_top));

        String third = read("stubs/feed/3.json");
        // Page 3's photo is given the new id fd00a0 and placed before page 1's photos; the refresh
        // must add only this one, making 4, and the old first photo moves to row 1.
        String fresh = third.trim().substring(1, third.trim().length() - 1).replace("fd03f6", "fd00a0");
        // first.trim().substring(1) drops page 1's opening bracket, so its photos follow the new
        // one in a single array.
        Files.write(page, ("[" + fresh + "," + first.trim().substring(1)).getBytes(StandardCharsets.UTF_8));
        pullToRefresh();
        TestSupport.waitFor(() -> count() == 4);
        assertEquals("fd01a1", tap(1).getStringExtra("id"));

        // the refreshed photo's heart in the palette screen stores it
        Intent opened = tap(0);
        assertEquals("fd00a0", opened.getStringExtra("id"));
        // The palette screen built from the tapped intent stores the photo through its favourite
        // menu item, and it is the only stored favourite image.
        PaletteActivity palette = Robolectric.buildActivity(PaletteActivity.class, opened).setup().get();
        shadowOf(palette).clickMenuItem(R.id.action_favourite);
        List<PendingItem> stored = PaletteUtils.loadFavouriteImages(true);
        assertEquals(1, stored.size());
        assertEquals("fd00a0", stored.get(0).getId());
    }

    @Test
    public void failedLoadShowsTheErrorAndRetryLoadsAgain() throws Exception {
        // The server is started and stopped at once, so its base URL no longer answers; setting it
        // straight into ConstantStrings.feedUrl makes the first load fail with the no_connection
        // text.
        FeedServer down = FeedServer.start(0, new File("stubs/feed"));
        down.stop();
        ConstantStrings.feedUrl = down.baseUrl();
        start();
        TextView errorText = root.findViewById(R.id.error_text);
        TestSupport.waitFor(() -> shown(R.id.error_view));
        assertEquals(activity.getString(R.string.no_connection), errorText.getText().toString());
        assertFalse(shown(R.id.recycler_view));
        assertFalse(shown(R.id.progress_bar));

        // a feed without the page answers 404
        feed = TestSupport.startFeed(temp.newFolder("nopages"));
        // Retry asks a running server whose folder has no page file, so the 404 gives a different
        // error text.
        root.findViewById(R.id.btn_retry).performClick();
        TestSupport.waitFor(() -> shown(R.id.error_view)
                && errorText.getText().toString().startsWith("The server could not be found"));
        // Stopped here because tearDown stops only the server last stored in feed.
        feed.stop();

        feed = TestSupport.startFeed(new File("stubs/feed"));
        root.findViewById(R.id.btn_retry).performClick();
        // With the pages present, retry fills the list and hides the error view.
        TestSupport.waitFor(() -> count() >= 3);
        assertFalse(shown(R.id.error_view));
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
