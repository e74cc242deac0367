package cyralin.palette;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.function.BooleanSupplier;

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
        for (Field field : PaletteUtils.class.getDeclaredFields()) {
            int mods = field.getModifiers();
            if (Modifier.isStatic(mods) && !Modifier.isFinal(mods) && !field.getType().isPrimitive()
                    && !field.getType().equals(String.class)) {
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof List && field.getName().endsWith("Backup")) {
                    ((List<?>) value).clear();
                } else {
                    field.set(null, null);
                }
            }
        }
        PaletteUtils.paletteOpenedCount = 0;
        MainActivity.favouriteType = 0;
        MainActivity.lastFavouriteType = 0;
    }

    /**
     * Runs the main looper until the condition holds (Glide, Palette and Volley deliver there).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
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
        ConstantStrings.payloadFirst = feed.baseUrl();
        return feed;
    }
}
