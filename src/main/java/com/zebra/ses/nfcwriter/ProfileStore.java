/*
 * hasProfileIntent picks a loader by the file's extension, fills the shared data builder, and on
 * success records the file's base name. getProfileName and getProfileBytes then read that shared
 * state, so they only reflect a profile after a successful call.
 */
package com.zebra.ses.nfcwriter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/**
 * Loads the profile named by an intent's "NFCFileName" into the shared data builder, for the
 * screens that other apps start.
 */
public class ProfileStore {

    /**
     * Stays empty until a profile loads. It keeps the previous name when a later load fails, since
     * the failure path returns before assigning it.
     */
    private String profileName = "";

    public boolean hasProfileIntent(Context context, Intent intent) {
        String fileName = intent.getStringExtra("NFCFileName");
        NfcDataBuilder dataBuilder = ApplicationEx.getDataBuilder();
        boolean loaded = false;

        if (fileName == null || fileName.isEmpty()) {
            Log.e("NFCWriter-Profile", "No filename provided");
            return false;
        }

        // The extension tests ignore case, so "A.XML" and "a.Bin" both load. Any other extension
        // leaves loaded false, which logs, shows a toast and returns false.
        if (fileName.toLowerCase().endsWith(".xml")) {
            loaded = dataBuilder.buildFromXml(fileName);
        }

        if (fileName.toLowerCase().endsWith(".bin")) {
            loaded = dataBuilder.loadProvisioningFile(fileName);
        }

        if (!loaded) {
            Log.e("NFCWriter-Profile", "Not valid file :" + fileName);
            Toast.makeText(context, R.string.notvalid, Toast.LENGTH_LONG).show();
            return false;
        }

        profileName = new File(fileName).getName();
        // Cuts at the last dot: "/sdcard/Site.v2.bin" gives "Site.v2".
        profileName = profileName.substring(0, profileName.lastIndexOf("."));
        return true;
    }

    public String getProfileName() {
        return profileName;
    }

    /**
     * The loaded data without its 8-byte header.
     */
    public byte[] getProfileBytes() {
        byte[] data = ApplicationEx.getDataBuilder().getData();
        byte[] bytes = new byte[data.length - 8];

        System.arraycopy(data, 8, bytes, 0, bytes.length);
        return bytes;
    }
}
