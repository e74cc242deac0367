/*
 * Builds the app-wide services when the process starts and hands them out through static fields
 * and getters. onCreate stores the instance, creates its own EventBus rather than using
 * EventBus.getDefault(), loads the opened count and creates the ads manager. The Volley queue is
 * made only when the first request arrives. Every static stays unset until onCreate runs, so
 * getContext throws and the other getters return null before then.
 */
package cyralin.palette;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.greenrobot.eventbus.EventBus;

import app.palette.util.PaletteUtils;

/**
 * Holds the app-wide event bus, the application context, the palette-opened counter, the Volley
 * queue and the ads manager.
 */
public class PaletteApplication extends Application {
    private static final String TAG = "PaletteApplication";

    public static EventBus eventBus;
    public static int paletteOpenedCount;
    private static PaletteApplication instance;

    private RequestQueue requestQueue;
    private AdsManager adsManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that anything the later steps call can already reach getInstance and
        // the context getters.
        instance = this;
        eventBus = EventBus.builder().build();
        PaletteUtils.loadPaletteOpenedCount();
        adsManager = new AdsManager(this);
    }

    public static PaletteApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static Context getAppContext() {
        return instance;
    }

    public AdsManager getAdsManager() {
        return adsManager;
    }

    /**
     * The interstitial shows whenever one has loaded.
     */
    public boolean isInterstitialEnabled() {
        return true;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        // Every request gets the same tag, so cancelPendingRequests cancels all of them in one
        // call.
        request.setTag(TAG);
        requestQueue.add(request);
    }

    public void cancelPendingRequests() {
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
    }
}
