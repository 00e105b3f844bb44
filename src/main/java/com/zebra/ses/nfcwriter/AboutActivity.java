/*
 * Shows the app name with the installed package's version name on the next line. If the package
 * lookup fails, only the name shows above an empty line.
 */
package com.zebra.ses.nfcwriter;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Empty by default, so a failed package lookup still leaves valid text to display.
        String version="";
        try {
            version=getPackageManager().getPackageInfo(getPackageName(),0).versionName;
        } catch(PackageManager.NameNotFoundException ntfe) {
        }
        ((TextView)findViewById(R.id.about)).setText(getString(R.string.app_name)+"\n"+version);
    }
}
