/*
 * Wraps the app's private SharedPreferences file holding the server URL, the call-me server URL
 * and the access token. Each getInstance call builds a new wrapper with its own editor, so a
 * setTokenAcesso reaches the file only when save is called on that same instance. Getters return
 * null for a missing key.
 */
package br.com.fendenor.mksac.helper;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.fendenor.mksac.utils.StringUtils;

/**
 * The app's settings, in the SharedPreferences file "mksac". Setters take effect on save().
 */
public class Preferences {
    public static final String NAME = "mksac";
    public static final String KEY_SERVER_URL = "server_url";
    public static final String KEY_CALL_ME_SERVER_URL = "call_me_server_url";
    public static final String KEY_TOKEN_ACESSO = "token_acesso";

    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    private Preferences(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // One editor per instance collects every setter call until save.
        editor = preferences.edit();
    }

    public static Preferences getInstance(Context context) {
        return new Preferences(context);
    }

    /**
     * True while no server URL is stored.
     */
    public static boolean isEmpty(Context context) {
        // A missing key and a zero-length value both count as empty.
        return StringUtils.isEmpty(getInstance(context).getServerUrl());
    }

    public String getServerUrl() {
        return preferences.getString(KEY_SERVER_URL, null);
    }

    public String getCallMeServerUrl() {
        return preferences.getString(KEY_CALL_ME_SERVER_URL, null);
    }

    public String getTokenAcesso() {
        return preferences.getString(KEY_TOKEN_ACESSO, null);
    }

    public void setTokenAcesso(String tokenAcesso) {
        editor.putString(KEY_TOKEN_ACESSO, tokenAcesso);
    }

    public void save() {
        // commit writes synchronously and returns whether it succeeded; that result is not used.
        editor.commit();
    }
}
