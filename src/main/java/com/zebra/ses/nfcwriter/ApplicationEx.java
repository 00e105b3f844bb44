/*
 * Keeps one data builder, one profile store and the analytics handle in static fields that every
 * screen reads through the getters. The builder and the store exist from class load. The analytics
 * handle is set only when the application's onCreate runs, just before the builder loads its
 * definitions.
 */
package com.zebra.ses.nfcwriter;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Holds what every screen shares: one data builder, the profile store and the analytics instance.
 */
public class ApplicationEx extends Application {

    private static NfcDataBuilder dataBuilder = new NfcDataBuilder();
    private static ProfileStore profileStore = new ProfileStore();
    /**
     * Null until the application's onCreate, so any caller before then gets null.
     */
    private static FirebaseAnalytics analytics = null;

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = FirebaseAnalytics.getInstance(this);
        // XML profiles are listed and built only where the device holds DSD definitions
        dataBuilder.loadDefinitions(this);
    }

    public static NfcDataBuilder getDataBuilder() {
        return dataBuilder;
    }

    public static ProfileStore getProfileStore() {
        return profileStore;
    }

    public static FirebaseAnalytics getAnalytics() {
        return analytics;
    }
}
