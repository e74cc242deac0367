/*
 * Holds shared string settings as public static fields; none is final, so any code can reassign
 * them while the app runs.
 */
package strings;

/**
 * feedUrl is the address of the popular-photos feed, taken from the setting "palette.feed"
 * (a system property) that points at the feed server on this machine. No licence key ships with
 * the app, and payloadThird is the id of the pro product.
 */
public class ConstantStrings {
    public static String feedUrl = System.getProperty("palette.feed", "http://127.0.0.1:8765/");
    public static String payloadSecond = null;
    public static String payloadThird = "palette_pro_upgrade";
}
