/*
 * Starts a FeedServer on a port the system picks and writes its base URL into
 * ConstantStrings.feedUrl before MainActivity is built, so the activity's first requests go to
 * that server. The server is stopped in finally even when startup throws. After startup the main
 * looper is drained again and again so queued loads can deliver, and then print walks the window's
 * view tree depth first.
 */
package cyralin.palette;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import feed.FeedServer;
import strings.ConstantStrings;

/**
 * The start command (README): brings up the feed stand-in, starts MainActivity in Robolectric and
 * prints the texts its screen shows. Kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        FeedServer feed = FeedServer.start(0, new File("stubs/feed"));
        ConstantStrings.feedUrl = feed.baseUrl();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Forty rounds of idle followed by a 50 ms sleep give background loads about two
            // seconds to post their results to the main looper.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("=== MainActivity shows ===");
            print(activity.getWindow().getDecorView(), "");
        } finally {
            feed.stop();
        }
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids above 0x7f000000, the app package's resource range, are looked up by name;
        // framework ids and NO_ID print no name.
        String name = view.getId() != View.NO_ID && view.getId() > 0x7f000000
                ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": "
                    + ((TextView) view).getText());
        } else if (!name.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
