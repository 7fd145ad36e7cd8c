// Stand-in for Firebase's FirebaseInstanceId: gives one random token per install, made on
// first use and kept in the application's default SharedPreferences. No server is contacted.
package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String KEY = "stub_firebase_instance_id_token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here; the real getToken returns null until a token has been fetched from the
     * server.
     */
    public synchronized String getToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application());
        String token = prefs.getString(KEY, null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            token = sb.toString();
            prefs.edit().putString(KEY, token).commit();
        }
        return token;
    }

    // getInstance() takes no Context, so the running Application is asked for on each call
    // (never cached, as a test run may replace it).
    private static Application application() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Application) app;
            }
        } catch (Exception e) {
            throw new IllegalStateException("No application to keep the token in", e);
        }
        throw new IllegalStateException("No application to keep the token in");
    }
}
