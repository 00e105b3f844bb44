/*
 * A dialog-style screen that loads the data file named in the NFCFileName extra into the shared
 * data builder, then writes a PDF to PrintFileName and PNG images to ImageFile, and closes.
 * Loading happens on the main thread. The output runs in the background, and the screen closes
 * only after both exports return.
 */
package com.zebra.ses.nfcwriter;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

public class PrintActivity extends Activity {

    private final String logTag="NFCWriter-PrintAct";

    private int randomLetterOne=(int)(Math.random()*(26))+65;
    private int randomLetterTwo=(int)(Math.random()*(26))+65;
    private NfcDataBuilder dataBuilder=ApplicationEx.getDataBuilder();
    private String printFileName=null;
    private String imageFile=null;

    /**
     * Runs on the AsyncTask pool, so finish is posted back to the UI thread.
     */
    private Runnable printTask=new Runnable() {
        @Override
        public void run() {
            BarcodePrintAdapter adapter=new BarcodePrintAdapter(getApplicationContext());

            adapter.printToPdf(printFileName);
            adapter.exportBarcodesAsPng(imageFile);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);

        // Keeps the screen open until the print task calls finish.
        setFinishOnTouchOutside(false);

        String fileName=getIntent().getStringExtra("NFCFileName");
        printFileName=getIntent().getStringExtra("PrintFileName");
        imageFile=getIntent().getStringExtra("ImageFile");

        if(fileName==null || fileName.isEmpty()) {
            Log.e(logTag,"No filename provided");
            finish();
            overridePendingTransition(0,0);
            return;
        }

        boolean loaded=false;

        if(fileName.toLowerCase().endsWith(".xml")) {
            loaded=dataBuilder.buildFromXml(fileName);
        }

        // For a .bin name, the result of loadProvisioningFile decides. For any other name, only a
        // successful XML build counts, so other extensions are always rejected.
        if((fileName.toLowerCase().endsWith(".bin")?(!dataBuilder.loadProvisioningFile(fileName)):(!loaded))) {
            Log.e(logTag,"Not valid file :"+fileName);
            Toast.makeText(this,R.string.notvalid,Toast.LENGTH_LONG).show();
            finish();
            overridePendingTransition(0,0);
            return;
        }

        FirebaseAnalytics analytics=ApplicationEx.getAnalytics();
        if(analytics!=null) {
            analytics.setCurrentScreen(this,null,null);
        }

        AsyncTask.execute(printTask);
    }
}
