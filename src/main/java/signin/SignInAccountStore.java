/*
 * Keeps one process-wide instance backed by the "com.google.android.gms.signin" preferences file
 * and reads the stored default Google account from it. getDefaultSignInAccount reads the default
 * account's key, then the string stored under "googleSignInAccount:" plus that key, and passes it
 * to GoogleSignInAccount.r. It returns null if either read finds nothing or that call throws
 * JSONException. Instance creation and each preference read are each serialized by their own lock.
 */
package signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.o_2;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

/**
 * Reads the default signed in Google account from {@link SharedPreferences}.
 *
 * This class is thread safe.
 */
public class SignInAccountStore {

    /**
     * Serializes reads made through getString on one instance.
     */
    private final Lock lock = new ReentrantLock();


    @GuardedBy("sLk")
    private static SignInAccountStore instance;
    /**
     * Guards the lazy creation of instance in getInstance.
     */
    private static final Lock instanceLock = new ReentrantLock();

    @GuardedBy("mLk")
    private final SharedPreferences prefs;

    SignInAccountStore(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /**
     * Only the first call creates the instance, using the application context's preferences; the
     * contexts of later calls do not change which preferences are read.
     */
    public static SignInAccountStore getInstance(Context context) {
        o_2.j(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                instance = new SignInAccountStore(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Joins key and suffix with a colon, and String.valueOf turns a null suffix into "null". For
     * example, buildKey("googleSignInAccount", "abc") gives "googleSignInAccount:abc".
     */
    private static final String buildKey(String key, String suffix) {
        String keyValue = String.valueOf(suffix);
        return new StringBuilder(key.length() + 1 + keyValue.length()).append(key).append(":").append(keyValue).toString();
    }

    /** Get default signed in account if there is any. */
    public GoogleSignInAccount getDefaultSignInAccount() {
        String accountKey = "defaultGoogleSignInAccount";
        String defaultAccount = getString(accountKey);
        // TextUtils.isEmpty treats null and "" alike, so a missing default account goes straight
        // to return null.
        if (!TextUtils.isEmpty(defaultAccount)) {
            String json = getString(buildKey("googleSignInAccount", defaultAccount));
            if (json != null) {
                try {
                    return GoogleSignInAccount.r(json);
                } catch (JSONException e) {
                }
            }
        }
        return null;
    }


    /**
     * Returns null when the key is absent, which the callers above treat as no account.
     */
    protected final String getString(String key) {
        lock.lock();
        try {
            return prefs.getString(key, null);
        } finally {
            lock.unlock();
        }
    }

}
