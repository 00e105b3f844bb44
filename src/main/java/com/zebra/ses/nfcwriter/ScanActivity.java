/*
 * Collects a profile that is split across several barcodes. The first part arrives in the launch
 * intent, and later parts arrive through the scan receiver while the screen is resumed. Each
 * barcode starts with a four-byte header, and the payload after it is stored in the slot for its
 * part. When every slot is filled, two dialogs ask whether to save and under what name. The joined
 * payload is then loaded into the shared data builder and saved as a .bin file in the folder
 * passed from MainActivity.
 */
package com.zebra.ses.nfcwriter;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends AppCompatActivity {

    /**
     * These two bytes and partCount come from the first barcode, and every later barcode must
     * carry the same three values.
     */
    private byte profileTagA=0;
    private byte profileTagB=0;
    private byte partCount=0;
    private boolean captureDone=false;
    private TextView titleView;
    /**
     * Holds one entry per part, and an empty string marks a part not yet scanned.
     */
    private List<String> barcodeParts;
    private BarcodeStatusAdapter barcodeAdapter;
    private String directory=null;
    private Context context=null;
    private GridView barcodeGrid;
    private NfcDataBuilder dataBuilder=ApplicationEx.getDataBuilder();

    private BroadcastReceiver barcodeReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context,Intent intent) {
            String decodedData;

            decodedData=intent.getStringExtra("com.symbol.datawedge.data_string");
            // Later scans never reset the capture state because firstBarcode is false here.
            processBarcode(decodedData.getBytes(),false);
        }
    };

    /**
     * Returns false and shows a toast for a short, foreign or out-of-range barcode, leaving the
     * parts collected so far unchanged. Returns true once the part is stored, whether or not the
     * set is complete.
     */
    private boolean processBarcode(byte[] decodedData,boolean firstBarcode) {
        byte partIdx;
        byte totalParts;
        byte infoA;
        byte infoB;

        if(decodedData==null || decodedData.length<4) {
            Toast.makeText(this,R.string.invalid,Toast.LENGTH_LONG).show();
            return false;
        }

        // header: part index, part count and two bytes identifying the profile
        partIdx=decodedData[0];
        totalParts=decodedData[1];
        infoA=decodedData[2];
        infoB=decodedData[3];

        // The first barcode, or any barcode arriving before a set exists, sets the profile
        // identity and fills the list with empty slots.
        if(firstBarcode || barcodeParts==null) {
            profileTagA=infoA;
            profileTagB=infoB;
            partCount=totalParts;
            barcodeParts=new ArrayList<String>();
            titleView.setText(getString(R.string.numbarcodes)+String.valueOf(totalParts));
            for(int partIndex=0;partIndex<partCount;partIndex++) {
                barcodeParts.add("");
            }
        }

        // Rejects a scan from a different profile, or one claiming a different part count, so
        // parts from two sets cannot mix.
        if(profileTagA!=infoA || profileTagB!=infoB || partCount!=totalParts) {
            Toast.makeText(this,R.string.invalid,Toast.LENGTH_LONG).show();
            return false;
        }

        Log.v("NFCWriter-ScanActivity","Captured Barcode :"+partIdx+"/"+partCount);

        // Header bytes are signed, so a count of zero or a negative count can never pass this
        // check; index 1 to N maps to slots 0 to N-1.
        if(partIdx<1 || partIdx>totalParts) {
            Toast.makeText(this,R.string.invalid,Toast.LENGTH_LONG).show();
            return false;
        }

        // For example, the header bytes 2, 3, A, B followed by "xyz" store "xyz" in slot 1 of 3.
        // Rescanning a part overwrites its slot. A barcode with no payload stores "" and still
        // counts as missing.
        barcodeParts.set(partIdx-1,new String(decodedData,4,decodedData.length-4));
        // The adapter is still null during the first call from onCreate, because it is created
        // after that call.
        if(barcodeAdapter!=null) {
            barcodeAdapter.notifyDataSetChanged();
        }

        boolean done=true;

        for(int index=0;index<partCount;index++) {
            if(barcodeParts.get(index).isEmpty()) {
                done=false;
                break;
            }
        }

        if(done) {
            final Dialog dialog=new Dialog(this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dlg_yesno);
            TextView yes=dialog.findViewById(R.id.yes);
            TextView no=dialog.findViewById(R.id.no);
            TextView question=dialog.findViewById(R.id.question);

            question.setText("Do you want to save this profile?");
            yes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Parts are joined in index order, whatever order they were scanned in.
                    StringBuilder buffer=new StringBuilder();
                    for(int index=0;index<partCount;index++) {
                        buffer.append(barcodeParts.get(index));
                    }

                    dialog.dismiss();

                    final Dialog dialog=new Dialog(context);

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dlg_saveas);

                    TextView yes=dialog.findViewById(R.id.yes);
                    TextView no=dialog.findViewById(R.id.no);
                    TextView question=dialog.findViewById(R.id.question);
                    final EditText filename=dialog.findViewById(R.id.filename);

                    question.setText(R.string.savefileas);
                    filename.setText(R.string.barcode_filename);

                    yes.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // The text is turned back into bytes for the data builder, which then
                            // writes the file under the typed name plus ".bin" in the folder
                            // received from MainActivity.
                            dataBuilder.loadEncodedData(buffer.toString().getBytes());
                            dataBuilder.saveToFile(directory+"/"+filename.getText().toString()+".bin");
                            // Closing returns to MainActivity, whose onResume reloads the folder
                            // so the new file appears.
                            finish();
                            dialog.dismiss();
                            overridePendingTransition(0,0);
                        }
                    });
                    no.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            finish();
                            dialog.dismiss();
                            overridePendingTransition(0,0);
                        }
                    });
                    dialog.show();
                }
            });
            no.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    finish();
                    dialog.dismiss();
                    overridePendingTransition(0,0);
                }
            });
            dialog.show();
        }
        return true;
    }

    public void onBackButton(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        titleView=findViewById(R.id.barcode_title_1);
        // The folder MainActivity was showing, used as the save location.
        directory=getIntent().getStringExtra("Path");
        context=this;
        boolean firstBarcode=true;

        // Passing true starts a fresh capture set from the launch barcode; if that barcode is
        // rejected, the screen closes before any view is wired up.
        if(!processBarcode(getIntent().getByteArrayExtra("Barcode"),firstBarcode)) {
            finish();
            return;
        }

        barcodeGrid=findViewById(R.id.barcodeview);
        barcodeAdapter=new BarcodeStatusAdapter(this,barcodeParts);
        barcodeGrid.setAdapter(barcodeAdapter);

        FirebaseAnalytics analytics=ApplicationEx.getAnalytics();
        if(analytics!=null) {
            analytics.setCurrentScreen(this,null,null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        overridePendingTransition(0,0);
    }

    /**
     * Pairs with the registration in onResume, so scans reach processBarcode only while this
     * screen is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(barcodeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter barcodeFilter=new IntentFilter();
        barcodeFilter.addAction("com.zebra.ses.nfcwriter.BARCODE");
        barcodeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(barcodeReceiver,barcodeFilter);
    }
}
