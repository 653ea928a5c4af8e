/*
 * Keeps the wallet balance as one int in private SharedPreferences, and 0 is read when nothing is
 * stored. Each write uses apply(), which updates the in-memory value at once and saves to disk in
 * the background, so a read right after a write already sees it.
 */
package com.solvinor.app;

import android.content.Context;
import android.content.SharedPreferences;

public class WalletManager {
    private static final String PREF_NAME = "WalletPrefs";
    private static final String KEY_BALANCE = "wallet_balance";
    private SharedPreferences sharedPreferences;

    public WalletManager(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public int getWalletBalance() {
        return sharedPreferences.getInt(KEY_BALANCE, 0);
    }

    public void addFunds(int amount) {
        int currentBalance = getWalletBalance();
        sharedPreferences.edit().putInt(KEY_BALANCE, currentBalance + amount).apply();
    }

    /**
     * Withdrawing the whole balance is allowed (100 from 100 leaves 0); when funds are short it
     * returns false and changes nothing.
     */
    public boolean withdrawFunds(int amount) {
        int currentBalance = getWalletBalance();
        if (currentBalance >= amount) {
            sharedPreferences.edit().putInt(KEY_BALANCE, currentBalance - amount).apply();
            return true;
        }
        return false;
    }

    /**
     * Same effect as setWalletBalance; both overwrite with no check, so a negative amount is
     * stored as given.
     */
    public void setBalance(int amount) {
        sharedPreferences.edit().putInt(KEY_BALANCE, amount).apply();
    }

    public void setWalletBalance(int amount) {
        sharedPreferences.edit().putInt(KEY_BALANCE, amount).apply();
    }

    public void clearBalance() {
        sharedPreferences.edit().putInt(KEY_BALANCE, 0).apply();
    }
}
