/*
 * Stores reward state in one SharedPreferences file named by a string resource. Point totals are
 * keyed per account by appending the account email, while the enabled flag and the three
 * pending-award values share one key across all accounts. Set the account with setAccount before
 * reading or changing points, or the totals go under the bare key plus "_".
 */
package com.zentarel.dental.items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.zentarel.dental.R;

public class RewardHandler {

    private Context ctx;
    private SharedPreferences prefs;
    /**
     * Suffix for the points key; it starts empty until setAccount is called.
     */
    private String account = "";

    public RewardHandler(Context ctx) {
        this.ctx = ctx;
        prefs = getPrefs();
    }

    public void setAccount(String account_email) {
        this.account = account_email;
    }

    public String getAccount() {
        return account;
    }

    /**
     * Turns key K into K_ followed by the account, so each account email gets its own total. An
     * empty key comes back unchanged.
     */
    private String keyWithAccount(String key) {
        if (key.equalsIgnoreCase("")) {
            return key;

        }

        return key + "_" + account;
    }

    /**
     * Above API level 8 (FROYO) the file opens in MODE_MULTI_PROCESS so other processes see fresh
     * values; otherwise it opens in MODE_PRIVATE.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private SharedPreferences getPrefs() {
        int context_mode = Context.MODE_PRIVATE;
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
            context_mode = Context.MODE_MULTI_PROCESS;
        }
        return ctx.getSharedPreferences(ctx.getResources().getString(
                R.string.prefs_reward_points), context_mode);
    }

    public void enableRewards(boolean enable) {
        prefs.edit()
                .putBoolean(
                        ctx.getResources()
                                .getString(R.string.prefs_key_enabled), enable)
                .commit();
    }

    public boolean isEnabled() {
        return prefs.getBoolean(
                ctx.getResources().getString(R.string.prefs_key_enabled),
                false);
    }

    /**
     * Reads the current total and writes total plus points, so a stored 40 plus 15 becomes 55. The
     * read and write are separate steps, so two concurrent calls can lose one update.
     */
    public void addPoints(int points) {
        prefs.edit()
                .putInt(
                        keyWithAccount(ctx.getResources().getString(
                                R.string.prefs_key_total_points)),
                        getPoints() + points).commit();
    }

    /**
     * Subtracts with no lower bound: a total of 10 minus 25 is stored as -15.
     */
    public void removePoints(int points) {
        prefs.edit()
                .putInt(
                        keyWithAccount(ctx.getResources().getString(
                                R.string.prefs_key_total_points)),
                        getPoints() - points).commit();
    }

    /**
     * An account with nothing stored reads as 0.
     */
    public int getPoints() {
        return prefs.getInt(
                keyWithAccount(ctx.getResources().getString(
                        R.string.prefs_key_total_points)), 0);
    }

    public void setPoints(int points) {
        prefs.edit()
                .putInt(
                        keyWithAccount(ctx.getResources().getString(
                                R.string.prefs_key_total_points)), points)
                .commit();
    }

    /**
     * -1 means no refer award is waiting to be shown, and any other value is the points to show.
     */
    public int getShowReferAward() {
        return prefs.getInt(ctx.getResources().getString(
                R.string.prefs_key_show_refer_award), -1);
    }

    /**
     * apply writes in the background and exists only above API level 8; older versions fall back
     * to commit, which writes before returning.
     */
    @SuppressLint("NewApi")
    public void setShowReferAward(int points) {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
            prefs.edit()
                    .putInt(
                            ctx.getResources().getString(
                                    R.string.prefs_key_show_refer_award),
                            points).apply();
        } else {
            prefs.edit()
                    .putInt(
                            ctx.getResources().getString(
                                    R.string.prefs_key_show_refer_award),
                            points).commit();
        }
    }

    /**
     * Resets the pending value to -1 with a synchronous commit, so getShowReferAward then returns
     * -1.
     */
    public void setDidShowReferAward() {
        prefs.edit()
                .putInt(
                        ctx.getResources().getString(
                                R.string.prefs_key_show_refer_award), -1)
                .commit();
    }

    /**
     * Defaults to false when the flag was never written.
     */
    public boolean getShowSignupAward() {
        return prefs.getBoolean(ctx.getResources().getString(
                R.string.prefs_key_show_signup_award), false);
    }

    @SuppressLint("NewApi")
    public void setShowSignupAward(boolean show) {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
            prefs.edit()
                    .putBoolean(
                            ctx.getResources().getString(
                                    R.string.prefs_key_show_signup_award),
                            show).apply();
        } else {
            prefs.edit()
                    .putBoolean(
                            ctx.getResources().getString(
                                    R.string.prefs_key_show_signup_award),
                            show).commit();
        }
    }

    /**
     * Uses the same -1 convention as the refer award and the same apply or commit split by API
     * level.
     */
    @SuppressLint("NewApi")
    public void setShowAptRequestAward(int points) {
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO){
            prefs.edit().putInt(ctx.getResources().getString(R.string.prefs_key_show_apt_request_award), points).apply();
        }else {
            prefs.edit().putInt(ctx.getResources().getString(R.string.prefs_key_show_apt_request_award), points).commit();
        }
    }

    public int getShowAptRequestAward() {
        return prefs.getInt(ctx.getResources().getString(R.string.prefs_key_show_apt_request_award), -1);
    }

    /**
     * Clears the pending appointment-request award back to -1, which getShowAptRequestAward also
     * returns when the key is missing.
     */
    public void setDidShowAptRequestAward() {
        prefs.edit().putInt(ctx.getResources().getString(R.string.prefs_key_show_apt_request_award), -1).commit();
    }

}
