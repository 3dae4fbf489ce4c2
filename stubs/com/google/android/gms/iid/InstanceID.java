// Stand-in for Google Play services' InstanceID (not served by any registry): an install id and per-entity/scope tokens kept in SharedPreferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;

public class InstanceID {

    private static final String PREFS_NAME = "com.google.android.gms.appid";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN_PREFIX = "token|";

    // all instances share one lock: the state lives in the app's SharedPreferences
    private static final Object lock = new Object();
    private static final SecureRandom random = new SecureRandom();

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new InstanceID(app != null ? app : context);
    }

    /** The id of this install: made once, the same until deleteInstanceID. */
    public String getId() {
        synchronized (lock) {
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = randomString(8);
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return id;
        }
    }

    /** The token of this install for the entity (e.g. a GCM sender id) and scope: made once, then kept. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.length() == 0 || scope == null || scope.length() == 0) {
            throw new IOException("INVALID_PARAMETERS");
        }
        synchronized (lock) {
            String key = tokenKey(authorizedEntity, scope);
            String token = prefs.getString(key, null);
            if (token == null) {
                token = getId() + ":" + randomString(105);
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || scope == null) {
            throw new IOException("INVALID_PARAMETERS");
        }
        synchronized (lock) {
            prefs.edit().remove(tokenKey(authorizedEntity, scope)).commit();
        }
    }

    /** Forgets the id and every token; the next getId/getToken makes new ones. */
    public void deleteInstanceID() throws IOException {
        synchronized (lock) {
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (entry.getKey().startsWith(KEY_TOKEN_PREFIX)) {
                    editor.remove(entry.getKey());
                }
            }
            editor.remove(KEY_ID);
            editor.commit();
        }
    }

    private static String tokenKey(String authorizedEntity, String scope) {
        return KEY_TOKEN_PREFIX + authorizedEntity + "|" + scope;
    }

    private static String randomString(int bytes) {
        byte[] buf = new byte[bytes];
        random.nextBytes(buf);
        return Base64.encodeToString(buf, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
