/*
 * Stores per-user flags and counters in a private SharedPreferences file: the full flag, the
 * rating-requested flag, the consent flag, and a session count with first and last session times.
 * Setters write asynchronously with apply, and getters return false or 0 when nothing is stored.
 */
package com.ralrarex.splitcam2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Application user data.
 * Holds purchase flag, ratings flag, consent flag, session count.
 */
public class UserPrefs {

    SharedPreferences prefs;

    UserPrefs(Context context) {
        prefs = context.getSharedPreferences(
                "com.ralrarex.splitcam2.userdata", Context.MODE_PRIVATE);
    }

    void setFull(boolean full) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("full", full);
        editor.apply();
    }

    boolean isFull() {
        return prefs.getBoolean("full", false);
    }

    void setRatingRequested(boolean requested) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ratingRequested", requested);
        editor.apply();
    }

    boolean isRatingRequested() {
        return prefs.getBoolean("ratingRequested", false);
    }

    int getSession() {
        return prefs.getInt("session", 0);
    }

    void setConsent(boolean consent) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("consent", consent);
        editor.apply();
    }

    /**
     * Reads the count, increments it and writes it back. On the first call nothing is stored, so
     * it returns 1 and records the current time as both first and last. Later calls keep first and
     * update only last.
     */
    public int incrementSession() {
        int sessionCount = prefs.getInt("session", 0);
        long firstTs = prefs.getLong("first", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("session", ++sessionCount);
        long now = System.currentTimeMillis();
        if (firstTs == 0) {
            editor.putLong("first", now);
        }
        editor.putLong("last", now);
        editor.apply();
        return sessionCount;
    }

    boolean hasConsent() {
        return prefs.getBoolean("consent", false);
    }

}
