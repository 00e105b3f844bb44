/*
 * Sends two configuration broadcasts to the scanner service that listens for
 * com.symbol.datawedge.api.ACTION. The first creates a profile named NFC Writer if it is absent,
 * binds two of this app's activities to it and routes scan results out as intents with the action
 * com.zebra.ses.nfcwriter.BARCODE. The second updates that same profile to turn keystroke output
 * off. The order matters, because the second broadcast uses UPDATE mode on the profile the first
 * one creates.
 */
package com.zebra.ses.nfcwriter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

// Handle configuration of DataWedge
public class DataWedgeSetup {

    // Set up DataWedge
    public static void configureDataWedge(Context context) {
        Bundle profileBundle = new Bundle();
        profileBundle.putString("PROFILE_NAME", "NFC Writer");
        profileBundle.putString("PROFILE_ENABLED", "true");
        // Asks for the profile to be created only when it is absent, so repeated calls target the
        // same profile.
        profileBundle.putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST");

        // Set up to use intents
        Bundle intentBundle = new Bundle();
        intentBundle.putString("PLUGIN_NAME", "INTENT");
        intentBundle.putString("RESET_CONFIG", "true");

        Bundle intentParamBundle = new Bundle();
        intentParamBundle.putString("intent_output_enabled", "true");
        intentParamBundle.putString("intent_action", "com.zebra.ses.nfcwriter.BARCODE");
        intentParamBundle.putString("intent_category", "android.intent.category.DEFAULT");
        intentParamBundle.putInt("intent_delivery", 2);
        intentBundle.putBundle("PARAM_LIST", intentParamBundle);
        profileBundle.putBundle("PLUGIN_CONFIG", intentBundle);

        // Add the apps to this profile
        Bundle app = new Bundle();
        app.putString("PACKAGE_NAME", "com.zebra.ses.nfcwriter");
        // Only these two activities are bound to the profile; other activities of the package,
        // such as WriterActivity, are not listed.
        app.putStringArray("ACTIVITY_LIST", new String[]{"com.zebra.ses.nfcwriter.MainActivity","com.zebra.ses.nfcwriter.ScanActivity"});
        profileBundle.putParcelableArray("APP_LIST", new Bundle[]{app});
        Intent i = new Intent();
        i.setAction("com.symbol.datawedge.api.ACTION");
        i.putExtra("com.symbol.datawedge.api.SET_CONFIG", profileBundle);
        context.sendBroadcast(i);

        // Disable the keystroke output
        Bundle keystrokeProfileBundle = new Bundle();
        keystrokeProfileBundle.putString("PROFILE_NAME", "NFC Writer");
        keystrokeProfileBundle.putString("PROFILE_ENABLED", "true");
        keystrokeProfileBundle.putString("CONFIG_MODE", "UPDATE");

        // Set up Keyboard Plugin
        Bundle bundleKeystrokeOutput = new Bundle();
        bundleKeystrokeOutput.putString("PLUGIN_NAME", "KEYSTROKE");
        bundleKeystrokeOutput.putString("RESET_CONFIG", "true");
        Bundle bundleKeystrokeProps = new Bundle();
        bundleKeystrokeProps.putString("keystroke_output_enabled", "false");
        bundleKeystrokeOutput.putBundle("PARAM_LIST", bundleKeystrokeProps);
        keystrokeProfileBundle.putBundle("PLUGIN_CONFIG", bundleKeystrokeOutput);

        // The same Intent object is reused, and putExtra under the same key replaces the first
        // bundle, so this broadcast carries only the keystroke settings.
        i.setAction("com.symbol.datawedge.api.ACTION");
        i.putExtra("com.symbol.datawedge.api.SET_CONFIG", keystrokeProfileBundle);
        context.sendBroadcast(i);
    }

}
