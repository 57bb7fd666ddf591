/*
 * Abstract base for HTTP workers that holds the request settings concrete subclasses share: a
 * public header map, a redirect flag that defaults to true, a socket timeout constant and an
 * abstract cookie-jar setter. authenticateBasic writes its result into the header map through
 * setHeader, which removes the key when given null.
 */
package com.lorrelio.imagefetcher;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

@SuppressWarnings({"WeakerAccess"})
public abstract class HTTPWorker {

    static final int SOCKET_OPERATION_TIMEOUT = 60000;

    public final HashMap<String, String> headers = new HashMap<>();
    boolean followRedirects = true;

    public abstract void setCookieJar(CookieJar cookieJar);

    // Matches on the exact runtime class name, so subclasses of that exception do not match; any
    // other exception returns without effect.
    public static void throwIfNetworkOnMainThreadException(@NonNull Exception e) {
        final String name = e.getClass().getName();
        if (name.equals("android.os.NetworkOnMainThreadException")) {
            throw (RuntimeException)e;
        }
    }

    // If either argument is null the Authorization header is removed; otherwise "user:pass" is
    // Base64-encoded without line breaks, e.g. "a" and "b" give "Basic YTpi".
    public final void authenticateBasic(@Nullable String username, @Nullable String password) {
        String headerText;
        if (username == null || password == null) {
            headerText = null;
        } else {
            final String userPass = username + ":" + password;
            //noinspection CharsetObjectCanBeUsed
            final String encoded = Base64.encodeToString(userPass.getBytes(), Base64.NO_WRAP);
            headerText = "Basic " + encoded;
        }
        setHeader("Authorization", headerText);
    }

    private void setHeader(@NonNull String key, @Nullable String val) {
        if (val != null) {
            headers.put(key, val);
        } else {
            headers.remove(key);
        }
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    // Only 400 and above count as errors, so 3xx redirects and 2xx are not.
    static boolean isErrorResponseCode(int responseCode) {
        return responseCode >= 400;
    }

}
