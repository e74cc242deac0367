/*
 * Writes debug-level messages to Logcat under the fixed tag AppLogger.
 */
package logging;

import android.util.Log;

public class AppLogger {
    public static void log(String message) {
        Log.d("AppLogger", message);
    }
}
