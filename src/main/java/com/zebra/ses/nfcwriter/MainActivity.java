/*
 * Browses external storage one folder at a time and lists only subfolders and the data files it
 * can read, which are .bin files with the expected signature and .xml files holding a provisioning
 * document. currentPath is the shared state: loadFiles reads it, and folder taps, back presses,
 * saved instance state and the scan receiver's hand-off change it or pass it on. A tap on a file
 * opens the NFC writer when NFC is on and the barcode display otherwise. A long press offers edit,
 * write, display and share. While the activity is resumed, a scanner broadcast starts ScanActivity
 * with the scanned bytes and the current folder.
 */
package com.zebra.ses.nfcwriter;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Kept from onCreate so the item click listener can check for the NFC feature without looking
     * it up again.
     */
    private PackageManager packageManager;

    private Context context;
    private GridView fileView=null;
    /**
     * The same list instance backs the adapter, so loadFiles clears and refills it in place rather
     * than replacing it.
     */
    private ArrayList<ScanItem> files=null;
    private FileListAdapter adapter=null;
    private SwipeRefreshLayout refreshLayout;
    private ImageView backIcon;

    /**
     * Always ends with "/"; onBackPressed compares currentPath to this value to decide whether it
     * is at the top.
     */
    private String rootPath=Environment.getExternalStorageDirectory().getPath()+"/";
    /**
     * Every path set here ends with "/", because folder taps append item.value plus "/" and
     * onBackPressed re-appends it, so file paths are built by plain concatenation.
     */
    private String currentPath=rootPath;
    private TextView pathView=null;
    /**
     * Set by the first back press at the root and cleared by the first back press in a subfolder,
     * so leaving the app takes two presses in a row at the root.
     */
    private Boolean exitPending=false;

    /**
     * Registered only between onResume and onPause, so scans reach this screen only while it is in
     * front; the scanned text travels as bytes, and the current folder becomes the save location
     * in ScanActivity.
     */
    private BroadcastReceiver barcodeReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.i("NFCWriter-MainActivity","Datawedge input -> Starting Barcode Capture");

            String barcode=intent.getStringExtra("com.symbol.datawedge.data_string");
            Intent activityIntent;

            activityIntent=new Intent(context,ScanActivity.class);
            activityIntent.putExtra("Barcode",barcode.getBytes());
            activityIntent.putExtra("Path",currentPath);
            startActivity(activityIntent);
            overridePendingTransition(0,0);
        }
    };

    // directories first, then by name
    private final Comparator<ScanItem> fileComparator=new Comparator<ScanItem>() {
        // In this activity ScanItem.selected marks a folder, so folders sort before files and each
        // group sorts by file name; for example "b" (folder), "a.bin" and "c" (folder) order as
        // "b", "c", "a.bin".
        @Override
        public int compare(ScanItem item1,ScanItem item2) {
            if(item1.selected && item2.selected || !item1.selected && !item2.selected) {
                return item1.value.compareTo(item2.value);
            } else if(item1.selected) {
                return -1;
            } else {
                return 1;
            }
        }
    };

    /**
     * Asks at runtime only for permissions the manifest declares that are still denied, using
     * request code 1; if the package lookup fails or nothing is missing, it returns without
     * asking.
     */
    @SuppressLint("NewApi")
    private void requestAppPermissions() {
        try {
            PackageInfo info=this.getPackageManager().getPackageInfo(this.getPackageName(),PackageManager.GET_PERMISSIONS);
            String[] reqPermissions=info.requestedPermissions;
            List<String> reqList=new ArrayList<>();

            if(reqPermissions==null) {
                return;
            }

            for(int permIdx=0;permIdx<reqPermissions.length;permIdx++) {
                if(checkSelfPermission(reqPermissions[permIdx])==PackageManager.PERMISSION_DENIED) {
                    reqList.add(reqPermissions[permIdx]);
                }
            }

            if(reqList.size()==0) {
                return;
            }

            requestPermissions(reqList.toArray(new String[reqList.size()]),1);
        } catch(PackageManager.NameNotFoundException ntfe) {
        }
    }

    /**
     * Rebuilds the list for currentPath and returns false, leaving the list and the path text
     * unchanged, when the folder does not exist; otherwise it returns true after refreshing and
     * sorting the adapter.
     */
    private boolean loadFiles() {

        File directory=new File(currentPath);

        if(!directory.exists()) {
            return false;
        }

        // Puts back the arrow icon in case a back press at the root had switched it to the close
        // icon.
        backIcon.setImageResource(R.drawable.arrow_left);

        pathView.setText(currentPath);
        // The filter only screens names: folders always pass, and a .xml file passes only when the
        // data builder has definitions loaded; file contents are checked in the loop below.
        String[] fileNames=directory.list(new FilenameFilter() {
            public boolean accept(File dir,String name) {
                File fileToFilter=new File(dir,name);

                if(fileToFilter.isDirectory()) {
                    return true;
                }

                if(name.toLowerCase().endsWith(".bin") || name.toLowerCase().endsWith(".xml")) {
                    if(name.toLowerCase().endsWith(".xml") && !ApplicationEx.getDataBuilder().hasDefinitions()) {
                        return false;
                    }

                    if((fileToFilter.isFile() || fileToFilter.isDirectory()) && !fileToFilter.isHidden() && fileToFilter.canRead())
                        return true;
                }
                return false;
            }
        });

        // Cleared even when the folder lists as empty or unreadable, so a null listing shows an
        // empty grid.
        files.clear();

        if(fileNames!=null) {
            for(int fileIdx=0;fileIdx<fileNames.length;fileIdx++) {
                try {
                    ScanItem file=new ScanItem();
                    File aFile;

                    // value keeps the real file name for building paths, and label is what the
                    // grid shows; the label is shortened below for data files.
                    file.value=fileNames[fileIdx];
                    file.label=fileNames[fileIdx];
                    aFile=new File(directory,fileNames[fileIdx]);
                    if(aFile.isDirectory()) {
                        // selected flags a folder for both the comparator and the click listeners.
                        file.selected=true;
                    }
                    if(!aFile.isDirectory() && file.value.toLowerCase().endsWith(".bin")) {
                        byte[] signature;
                        FileInputStream inputStream=new FileInputStream(aFile);

                        // valid data files carry the bytes 0B 0C 0D 0E at offset 4
                        inputStream.skip(4);
                        // A file shorter than eight bytes leaves some of these zero-initialised
                        // bytes unfilled, so it fails the check and is skipped.
                        signature=new byte[4];
                        inputStream.read(signature,0,4);
                        inputStream.close();

                        if(signature[0]==(byte)0x0B &&
                                signature[1]==(byte)0x0C &&
                                signature[2]==(byte)0x0D &&
                                signature[3]==(byte)0x0E) {
                            // The index comes from the lowercased name, which has the same length,
                            // so "Tag.BIN" becomes the label "Tag"; the hint shows the file size.
                            file.label=file.value.substring(0,file.value.toLowerCase().lastIndexOf(".bin"));
                            file.hint=Formatter.formatFileSize(this,aFile.length());
                        } else {
                            // Skips adding the item, which hides .bin files that lack the
                            // signature.
                            continue;
                        }
                    }

                    if(!aFile.isDirectory() && file.value.toLowerCase().endsWith(".xml")) {
                        // Reads line by line and stops at the first line containing the
                        // provisioning document tag or at end of file, so only the start of a
                        // large valid file is read.
                        BufferedReader reader=new BufferedReader(new FileReader(aFile));
                        String line;
                        boolean isValid=false;

                        do {
                            line=reader.readLine();
                            if(line!=null && (line.contains("<wap-provisioningdoc"))) {
                                isValid=true;
                            }
                        } while(line!=null && !isValid);
                        reader.close();
                        if(!isValid) {
                            continue;
                        }

                        file.label=file.value.substring(0,file.value.toLowerCase().lastIndexOf(".xml"));
                        file.hint=Formatter.formatFileSize(this,aFile.length());
                        // Only .xml items are marked enabled, and the long-press menu shows Edit
                        // only for these.
                        file.enabled=true;
                    }
                    files.add(file);
                } catch(Exception ex) {}
            }
        }

        adapter.notifyDataSetChanged();
        adapter.sort(fileComparator);

        return true;
    }

    /**
     * Only the About item starts an activity; the listener returns false for every item.
     */
    public void displayMenu(View view) {
        PopupMenu popup=new PopupMenu(this,view);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id=item.getItemId();
                Intent activityIntent;

                if(id==R.id.about) {
                    activityIntent=new Intent(getApplicationContext(),AboutActivity.class);
                    startActivity(activityIntent);
                    overridePendingTransition(0,0);
                }
                return false;
            }
        });

        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.menu,popup.getMenu());
        popup.show();
    }

    public void onBackButton(View view) {
        onBackPressed();
    }

    /**
     * At the root, the first press shows a hint and switches the back icon to a close icon, and
     * the second press closes the activity. Below the root, it moves one folder up and reloads.
     */
    @Override
    public void onBackPressed() {

        if(currentPath.equals(rootPath)) {
            if(exitPending) {
                super.onBackPressed();
                finish();
                overridePendingTransition(0,0);
            } else {
                Toast.makeText(this,R.string.backexit,Toast.LENGTH_SHORT).show();
                exitPending=true;
                backIcon.setImageResource(R.drawable.ic_close);
            }
        } else {
            exitPending=false;
            runOnUiThread(new Runnable() {
                public void run() {
                    // drop the trailing slash and the last folder
                    currentPath=currentPath.substring(0,currentPath.lastIndexOf("/"));
                    // Example: "/sdcard/Download/" becomes "/sdcard/Download" and then "/sdcard",
                    // and the next line makes it "/sdcard/".
                    currentPath=currentPath.substring(0,currentPath.lastIndexOf("/"));
                    currentPath=currentPath+"/";
                    loadFiles();
                }
            });
        }
    }

    /**
     * The grid, path view, back icon and adapter must all be set up here before onResume runs
     * loadFiles, which uses all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Sets up the scanner so that scans arrive as the broadcast action registered in onResume.
        DataWedgeSetup.configureDataWedge(this);

        packageManager=this.getPackageManager();

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            requestAppPermissions();
        }

        context=this;
        fileView=findViewById(R.id.fileview);

        pathView=findViewById(R.id.path);

        files=new ArrayList<>();
        adapter=new FileListAdapter(this,files);
        fileView.setAdapter(adapter);
        backIcon=findViewById(R.id.backicon);

        refreshLayout=findViewById(R.id.swipeRefreshLayout);

        // A folder tap descends into it. A file tap hands the full path to the writer when the
        // device has NFC turned on, and to the barcode screen otherwise.
        fileView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,View view,int position,
                                    long id) {
                ScanItem item=(ScanItem)fileView.getItemAtPosition(position);
                Intent activityIntent=null;

                if(item.selected) {
                    currentPath=currentPath+item.value+"/";
                    loadFiles();
                    return;
                }
                if(packageManager.hasSystemFeature(PackageManager.FEATURE_NFC) &&
                        NfcAdapter.getDefaultAdapter(getApplicationContext()).isEnabled()) {
                    activityIntent=new Intent(getApplicationContext(),WriterActivity.class);
                } else {
                    activityIntent=new Intent(getApplicationContext(),BarcodeActivity.class);
                }
                activityIntent.putExtra("NFCFileName",currentPath+item.value);
                startActivity(activityIntent);
                overridePendingTransition(0,0);
            }
        });

        // Returns true for folders too, which consumes the long press without showing a menu.
        fileView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,View view,int position,
                                           long id) {
                final ScanItem item=(ScanItem)fileView.getItemAtPosition(position);
                if(item.selected) {
                    return true;
                }

                PopupMenu popup=new PopupMenu(context,view);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        Intent activityIntent;

                        activityIntent=null;

                        // Each menu item's id is the same string resource used for its title, so
                        // these cases match the ids passed to menu.add below.
                        switch(menuItem.getItemId()) {
                            case R.string.writenfc:
                                activityIntent=new Intent(getApplicationContext(),WriterActivity.class);
                                break;

                            case R.string.display_barcode:
                                activityIntent=new Intent(getApplicationContext(),BarcodeActivity.class);
                                break;

                            case R.string.edit:
                                activityIntent=new Intent(getApplicationContext(),EditActivity.class);
                                break;

                            // Shares the file through the app's FileProvider authority as generic
                            // binary data, so the receiving app does not get a raw file path; no
                            // activityIntent is set, so nothing else starts.
                            case R.string.share: {
                                    Intent shareIntent=new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                                            FileProvider.getUriForFile(MainActivity.this,
                                                    "com.zebra.ses.nfcwriter.provider",
                                                    new File(currentPath,item.value)));
                                    shareIntent.setType("application/octet-stream");
                                    startActivity(Intent.createChooser(shareIntent,getResources().getText(R.string.send_to)));
                                }
                        }
                        // The writer, display and edit screens all receive the full file path
                        // under the same extra key.
                        if(activityIntent!=null) {
                            activityIntent.putExtra("NFCFileName",currentPath+item.value);
                            startActivity(activityIntent);
                            overridePendingTransition(0,0);
                        }
                        return true;
                    }
                });

                Menu menu=popup.getMenu();
                PackageManager packageManager=getPackageManager();

                // Menu items appear in this order: Edit (for .xml only), Write (only when NFC is
                // on), then Display and Share (always).
                if(item.enabled) {
                    menu.add(0,R.string.edit,0,R.string.edit);
                }

                if(packageManager.hasSystemFeature(PackageManager.FEATURE_NFC) &&
                        NfcAdapter.getDefaultAdapter(getApplicationContext()).isEnabled()) {
                    menu.add(0,R.string.writenfc,0,R.string.writenfc);
                }

                menu.add(0,R.string.display_barcode,0,R.string.display_barcode);
                menu.add(0,R.string.share,0,R.string.share);
                popup.show();

                return true;
            }
        });

        // Restores currentPath before onResume calls loadFiles, so the list reopens in the folder
        // that was saved.
        if(savedInstanceState!=null) {
            onRestoreInstanceState(savedInstanceState);
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloading from disk makes files added outside the app appear; the spinner is
                // stopped right away because loadFiles runs on this thread.
                loadFiles();
                refreshLayout.setRefreshing(false);
            }
        });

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

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is never registered twice.
        unregisterReceiver(barcodeReceiver);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentPath=savedInstanceState.getString("path");
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter barcodeFilter=new IntentFilter();
        barcodeFilter.addAction("com.zebra.ses.nfcwriter.BARCODE");
        barcodeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(barcodeReceiver,barcodeFilter);

        // Reloads on every return to this screen, so a profile just saved by ScanActivity or
        // changed elsewhere shows up.
        loadFiles();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onRestoreInstanceState reads.
        outState.putString("path",currentPath);
    }
}
