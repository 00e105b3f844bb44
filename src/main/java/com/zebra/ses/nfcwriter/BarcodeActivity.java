/*
 * Loads the profile named by the starting intent into the shared builder. On success it starts a
 * print job titled with the profile's name, whose pages come from a barcode print adapter built on
 * this activity.
 */
package com.zebra.ses.nfcwriter;

import android.os.Bundle;
import android.print.PrintManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Hands the profile's barcodes to the print framework, whose preview shows them to print or save.
 * It stays open while the print UI runs, as the framework drops a job whose activity is gone.
 */
public class BarcodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProfileStore profileStore=ApplicationEx.getProfileStore();

        // A failed load closes the screen with no animation, before any print job starts.
        if(!profileStore.hasProfileIntent(this,getIntent())) {
            finish();
            overridePendingTransition(0,0);
            return;
        }

        PrintManager printManager=(PrintManager)getSystemService(PRINT_SERVICE);
        printManager.print(profileStore.getProfileName(),new BarcodePrintAdapter(this),null);
    }
}
