/*
 * Keeps the login state, user identity, API token, wallet balance and push token in one private
 * SharedPreferences file. Every write goes through a single Editor created in the constructor and
 * is saved with apply, which writes asynchronously. Getters return a default when a key was never
 * stored.
 */
package com.solvinor.app;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    private static final String PREF_NAME = "UserSession";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_API_TOKEN = "api_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_BALANCE = "wallet_balance";
    private static final String KEY_FCM_TOKEN = "fcm_token";

    private SharedPreferences pref;
    /**
     * One editor is reused for all writes, and each public setter ends its puts with apply.
     */
    private SharedPreferences.Editor editor;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    /**
     * This short form leaves any stored token, user id, name and balance untouched.
     */
    public void createLoginSession(String username, String mobile) {
        editor.putBoolean(KEY_IS_LOGGED_IN, true);
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_MOBILE, mobile);
        editor.apply();
    }

    public void createLoginSession(String username, String mobile, String apiToken, int userId, String name, int balance) {
        editor.putBoolean(KEY_IS_LOGGED_IN, true);
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_MOBILE, mobile);
        editor.putString(KEY_API_TOKEN, apiToken);
        editor.putInt(KEY_USER_ID, userId);
        editor.putString(KEY_NAME, name);
        editor.putInt(KEY_BALANCE, balance);
        editor.apply();
    }

    public String getUsername() {
        // Defaults when unset: "User" for names, an empty string for mobile and tokens, 0 for the
        // id and balance.
        return pref.getString(KEY_USERNAME, "User");
    }

    public String getMobile() {
        return pref.getString(KEY_MOBILE, "");
    }

    public String getApiToken() {
        return pref.getString(KEY_API_TOKEN, "");
    }

    public int getUserId() {
        return pref.getInt(KEY_USER_ID, 0);
    }

    public String getName() {
        return pref.getString(KEY_NAME, "User");
    }

    public int getWalletBalance() {
        // Reads the balance stored at login or through updateBalance, and 0 before either has run.
        return pref.getInt(KEY_BALANCE, 0);
    }

    public void saveApiToken(String token) {
        editor.putString(KEY_API_TOKEN, token);
        editor.apply();
    }

    public void updateBalance(int balance) {
        editor.putInt(KEY_BALANCE, balance);
        editor.apply();
    }

    public void saveFCMToken(String token) {
        editor.putString(KEY_FCM_TOKEN, token);
        editor.apply();
    }

    public String getFCMToken() {
        return pref.getString(KEY_FCM_TOKEN, "");
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    /**
     * clear removes every key, including the FCM token, so isLoggedIn then returns false.
     */
    public void logoutUser() {
        editor.clear();
        editor.apply();
    }
}
