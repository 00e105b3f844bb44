/*
 * Writes the payload held by the shared NfcDataBuilder onto NFC tags and offers it over Android
 * Beam. onCreate loads that payload from the XML, binary or barcode extras and, only when loading
 * succeeds, finds the views and builds the foreground-dispatch filters that onResume enables and
 * onPause disables. Each tag then arrives at onNewIntent, which on a background thread tries the
 * raw NFC-V block writer and falls back to an NDEF write or format. Status and progress go through
 * showStatus and showPercent, which post to the UI thread, and scheduleApproachReset restores the
 * prompt after each attempt.
 */
package com.zebra.ses.nfcwriter;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

public class WriterActivity extends AppCompatActivity implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {
    /**
     * Built in onCreate and handed to enableForegroundDispatch in onResume; each inner array is
     * one alternative, so a tag offering any of NfcV, Ndef or NdefFormatable is dispatched here.
     */
    String[][] techLists;
    IntentFilter[] intentFilters;
    /**
     * Null on devices without NFC; every use checks for that.
     */
    NfcAdapter nfcAdapter;
    PendingIntent pendingIntent;

    // Holds XML or Binary data
    private NfcDataBuilder dataBuilder;
    private String fileName = "";
    // Time until screen is reset for next approach
    private final int approachDelay = 2500;

    // Various Views
    private TextView statusView;
    /**
     * The views are looked up only in the valid-data branch of onCreate; every other branch
     * finishes the activity.
     */
    private TextView percentView;
    private TextView profileView;
    private TextView status2View;

    private FirebaseAnalytics analytics = null;
    // One beeper for every screen reset
    private ToneGenerator toneGenerator;

    // Constructor
    public WriterActivity() {
        // The builder comes from ApplicationEx before onCreate runs; onCreate loads into this same
        // instance, and getData later reads back what was loaded.
        dataBuilder = ApplicationEx.getDataBuilder();
    }

    // Write the NDEF data to a NDEF tag
    private boolean writeNdefTag(NdefMessage message, Tag tag) {
        // Any exception from connect, write, format or close lands in the catch below, which shows
        // the failure status and returns false.
        try {
            // The serialized length is compared with the tag capacity; for example, a 200-byte
            // message on a tag whose getMaxSize is 137 ends with the too-small status.
            int size = message.toByteArray().length;
            // Ndef.get returns null when the tag lacks NDEF support, which routes to the
            // formatting branch.
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                Log.i("StageNow-Writer", "Found NDEF Tag");
                ndef.connect();
                if (ndef.isWritable()) {
                    if ((ndef.getMaxSize() >= size)) {
                        ndef.writeNdefMessage(message);
                        ndef.close();
                    } else {
                        ndef.close();
                        showStatus(R.string.toosmall);
                        Log.e("StageNow-Writer", "Tag is too small");
                        return false;
                    }
                } else {
                    ndef.close();
                    showStatus(R.string.readonly);
                    Log.e("StageNow-Writer", "Tag is Read only");
                    return false;
                }
            } else {
                // format writes the message as part of formatting, so a blank formattable tag
                // needs no second write.
                NdefFormatable ndefFormattable = NdefFormatable.get(tag);
                if (ndefFormattable != null) {
                    ndefFormattable.connect();
                    ndefFormattable.format(message);
                    Log.e("StageNow-Writer", "Tag formatted");
                    ndefFormattable.close();
                } else {
                    showStatus(R.string.ndefnosupport);
                    Log.e("StageNow-Writer", "Tag not supported");
                    return false;
                }
            }
        } catch (Exception e) {
            showStatus(R.string.failed);
            e.printStackTrace();
            return false;
        }
        // Reached after either a direct write or a format; both are shown as complete.
        showStatus(R.string.complete);
        Log.i("StageNow-Writer", "NDEF Tag Written");
        return true;
    }

    // Write an NFC-V tag
    private boolean writeNfcVTag(Tag tag) {
        // Synchronized on the activity so two tag events never drive the radio at once. Returns
        // false without showing any status when the tag has no NfcV technology, which lets the
        // caller fall back to NDEF.
        synchronized (this) {
            NfcV nfcv = NfcV.get(tag);

            if (nfcv != null) {
                Log.i("StageNow-Writer", "Found NFCV Tag");

                try {
                    // Connect to tag
                    nfcv.connect();

                    // The UID goes into every addressed command that follows.
                    byte[] uid = nfcv.getTag().getId();
                    Log.i("StageNow-Writer", "Tag ID:" + toHexString(uid));

                    // Extract the data
                    byte[] data = dataBuilder.getData();

                    // Read system information

                    // NFCV Commands - Get System Information = 0x2B, Byte 1 = 0x22 (addressed, high data rate), Byte 3.. = UID
                    byte[] info_cmd = {0x22, 0x2B};
                    // The command is the two header bytes followed by the UID; with the 8-byte
                    // NFC-V UID that is 10 bytes.
                    byte[] info_final_cmd = new byte[info_cmd.length + uid.length];

                    System.arraycopy(info_cmd, 0, info_final_cmd, 0, info_cmd.length);
                    System.arraycopy(uid, 0, info_final_cmd, info_cmd.length, uid.length);

                    int info_len = 0;
                    byte dsfId = 0;
                    int blockSize = 0;
                    int numBlocks = 0;
                    int systemcapacity = 0;

                    try {
                        // Send the read system Information command
                        byte[] info_resp = nfcv.transceive(info_final_cmd);

                        // The fixed part of the reply is the status byte, the information flags at
                        // index 1 and the 8-byte UID, so the optional fields start at index 10.
                        info_len = 10;
                        systemcapacity = 0;
                        byte flagsByte = info_resp[1];

                        if (((flagsByte & 0x01) == 0x01)) {
                            dsfId = info_resp[info_len];
                            info_len++;
                        }
                        // This field is not used; the index only advances past it.
                        if(((flagsByte & 0x02) == 0x02))
                        {
                            info_len++;
                        }
                        if(((flagsByte & 0x04) == 0x04))
                        {
                            // Both counts are stored minus one: a block-count byte of 0x3F and a
                            // size nibble of 0x03 give 64 blocks of 4 bytes, a capacity of 256.
                            numBlocks = info_resp[info_len] & 0xFF;
                            info_len++;
                            ++numBlocks;
                            blockSize = info_resp[info_len] & 0x0F;
                            ++blockSize;
                        }

                        systemcapacity = numBlocks * blockSize;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.i("StageNow-Writer", "Tag DSF :" + dsfId + " Blocksize : " + blockSize + " BlockCount: " + numBlocks);

                    // Check if tag is big enough for data
                    if ((systemcapacity != 0) && (systemcapacity < data.length)) {
                        showStatus(R.string.toosmall);
                        Log.e("StageNow-Writer", "NFCv Tag is too small");
                        nfcv.close();
                        return false;
                    }

                    showStatus(R.string.nfcwrite);

                    // Split into 4 byte chunks
                    final int WRITE_BLOCK_SIZE = 4;
                    // One 4-byte buffer is reused for every block and zeroed at the top of each
                    // pass, so a short final chunk is padded with zeros.
                    byte[] block = new byte[WRITE_BLOCK_SIZE];
                    boolean verified = true;

                    int written = 0;
                    // Used only for the progress figures; with 16 bytes it is 4, and blocks 0 to 3
                    // report 0, 25, 50 and 75 percent.
                    int blockCount = data.length / WRITE_BLOCK_SIZE;
                    int index = 0;

                    // Loop around writing the data
                    while (written < data.length) {
                        // Pad last block
                        block[0] = 0x00;
                        block[1] = 0x00;
                        block[2] = 0x00;
                        block[3] = 0x00;

                        // With 10 bytes, the pass at written 8 copies the 2 remaining bytes and
                        // leaves the other 2 as zero padding; an exact final chunk also takes this
                        // branch and copies all 4.
                        if (written + WRITE_BLOCK_SIZE >= data.length) {
                            System.arraycopy(data, written, block, 0, data.length - written);
                        } else {
                            System.arraycopy(data, written, block, 0, WRITE_BLOCK_SIZE);
                        }

                        Log.i("StageNow-Writer", "Write Block :" + index + " / " + blockCount + " " + toHexString(block));

                        // Write the block data
                        // NFCV Commands - Write Single Block = 0x21
                        // Byte 1 = 0x62 (addressed, high data rate, option flag), Byte 2 = 0x21, then UID, Block Number and the 4 data bytes

                        byte[] write_cmd_header = {0x62, 0x21};
                        byte[] block_number = new byte[1];

                        // Only the low 8 bits of index fit in this byte, so the block number sent
                        // is index modulo 256.
                        block_number[0] = (byte) index;
                        // The layout is header, UID, block number, then data: 2 + 8 + 1 + 4 = 15
                        // bytes for an 8-byte UID.
                        byte[] write_final_cmd = new byte[write_cmd_header.length + uid.length + block_number.length + block.length];

                        System.arraycopy(write_cmd_header, 0, write_final_cmd, 0, write_cmd_header.length);
                        System.arraycopy(uid, 0, write_final_cmd, write_cmd_header.length, uid.length);
                        System.arraycopy(block_number, 0, write_final_cmd, write_cmd_header.length + uid.length, block_number.length);
                        System.arraycopy(block, 0, write_final_cmd, write_cmd_header.length + uid.length + block_number.length, block.length);

                        // True only when the first form of the command returned a 0x00 status
                        // byte; an exception counts the same as an error reply.
                        boolean verify = false;

                        // Send the command
                        try {
                            byte[] response = nfcv.transceive(write_final_cmd);

                            // Verify the response code
                            if (response[0] == 0x00)
                                verify = true;
                        } catch (Exception e) {
                            // Ignored, the fallback below is tried instead
                        }

                        // The fallback's reply and errors are not examined; the read-back that
                        // follows decides whether the block landed.
                        if (!verify) {

                            // Fallback with single block write without the option flag
                            byte[] single_block_write_cmd = {0x22, 0x21};

                            byte[] write_final_single_block_cmd = new byte[single_block_write_cmd.length + uid.length + block_number.length + block.length];
                            System.arraycopy(single_block_write_cmd, 0, write_final_single_block_cmd, 0, single_block_write_cmd.length);
                            System.arraycopy(uid, 0, write_final_single_block_cmd, single_block_write_cmd.length, uid.length);
                            System.arraycopy(block_number, 0, write_final_single_block_cmd, single_block_write_cmd.length + uid.length, block_number.length);
                            System.arraycopy(block, 0, write_final_single_block_cmd, single_block_write_cmd.length + uid.length + block_number.length, block.length);

                            try {
                                nfcv.transceive(write_final_single_block_cmd);
                            } catch (Exception e) {
                                // Ignored, the read back below verifies the block
                            }
                        }

                        // Update progress
                        int percent = index * 100 / blockCount;
                        showPercent(percent);

                        // Read the block back and verify write
                        // NFCV Commands - Read Single Block = 0x20
                        // Byte 1 = 0x22 (addressed, high data rate), Byte 2 = 0x20, then UID and Block Number

                        byte[] read_cmd_header = {0x22, 0x20};
                        byte[] read_final_cmd = new byte[read_cmd_header.length + uid.length + block_number.length];

                        System.arraycopy(read_cmd_header, 0, read_final_cmd, 0, read_cmd_header.length);
                        System.arraycopy(uid, 0, read_final_cmd, read_cmd_header.length, uid.length);
                        System.arraycopy(block_number, 0, read_final_cmd, read_cmd_header.length + uid.length, block_number.length);

                        // An exception here, unlike in the write attempts, reaches the outer catch
                        // and fails the whole write.
                        byte[] read_resp = nfcv.transceive(read_final_cmd);
                        Log.i("StageNow-Writer", "Read Block :" + index + " / " + blockCount + " " + toHexString(read_resp));

                        // Data bytes follow the status byte at index 0, so they are compared from
                        // index 1. A set error flag fails the block as a mismatch does.
                        if(read_resp[0] == 0x00) {
                            if ((read_resp[1] != block[0]) || (read_resp[2] != block[1]) || (read_resp[3] != block[2]) || (read_resp[4] != block[3])) {
                                Log.e("StageNow-Writer", "Read Verification Error");
                                verified = false;
                            }
                        } else {
                            verified = false;
                        }
                        // verified is never set back to true, so the first bad block ends the
                        // write with the tag closed and the failed status shown.
                        if (!verified) {
                            nfcv.close();
                            showStatus(R.string.failed);
                            return false;
                        }

                        // Move onto next block
                        index++;
                        // written can pass data.length on the last pass, which ends the loop.
                        written += WRITE_BLOCK_SIZE;
                    }

                    // Close down
                    nfcv.close();

                    // showPercent hides the percentage at 100, leaving only the complete status.
                    showPercent(100);
                    showStatus(R.string.complete);
                    Log.i("StageNow-Writer", "NFCV Tag Written");
                } catch (Exception e) {
                    // Closes the tag, ignoring any close failure, before reporting the failure.
                    e.printStackTrace();
                    try { nfcv.close(); } catch (Exception closeException) { }
                    showStatus(R.string.failed);
                    Log.i("StageNow-Writer", "NFCV Tag Write Failed");
                    return false;
                }
                return true;
            }
        }
        // Only reached when the tag has no NfcV technology.
        return false;
    }

    // Show the Status on the screen
    private void showStatus(final int messageId) {
        // Run on UI Thread
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (messageId != R.string.approach) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                    status2View.setText("");
                } else {
                    status2View.setText(R.string.statusinfo);
                }
                statusView.setText(messageId);
            }
        });
    }

    // Show Completion Percentage
    private void showPercent(final int percent) {
        // Run on UI Thread
        this.runOnUiThread(new Runnable() {
            public void run() {
                // 0 and 100 both hide the percentage, so a reset and a finished write show no
                // figure.
                if ((percent > 0) && (percent < 100)) {
                    percentView.setVisibility(View.VISIBLE);
                    percentView.setText(percent + " %");
                } else {
                    percentView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    // Create the Application record - used for Auto Launch
    private NdefRecord createAppRecord() {
        // An Android Application Record makes a receiving Android device launch the named package;
        // any exception gives null.
        try {
            return NdefRecord.createApplicationRecord("com.symbol.tool.stagenow");
        } catch (Exception e) {
            return null;
        }
    }

    // Create the binary data
    private NdefRecord createDataRecord() {
        // The builder data must be at least 8 bytes long, since the first 8 are dropped and the
        // rest becomes the payload; exactly 8 bytes give an empty payload.
        byte[] data = dataBuilder.getData();

        // Exclude 8 byte header
        byte[] payload = new byte[data.length - 8];
        System.arraycopy(data, 8, payload, 0, data.length - 8);

        // An external-type record with a fixed 4-byte type and an empty id.
        return new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, new byte[]{
                0x11, 0x12, 0x13, 0x14,}, new byte[0], payload);
    }

    // Ensure that screen is reset for next approach
    private void scheduleApproachReset() {
        // Posting through statusView runs the beep and the prompt reset on the UI thread
        // approachDelay milliseconds later.
        Runnable resetScreen = new Runnable() {
            public void run() {
                if (toneGenerator == null)
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 200);
                showStatus(R.string.approach);
                showPercent(0);
            }
        };
        statusView.postDelayed(resetScreen, approachDelay);
    }

    // Convert byte array into string
    public String toHexString(byte[] bData) {
        // Each byte becomes two uppercase hex digits, high nibble first, joined by colons: {0x0A,
        // 0xFF} gives 0A:FF, and an empty array gives an empty string.
        String hex[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        StringBuilder sb = new StringBuilder();
        for (int idx = 0; idx < bData.length; ++idx) {
            int low = bData[idx] & 0x0f;
            int high = (bData[idx] & 0xf0) >> 4;
            sb.append(hex[high]);
            sb.append(hex[low]);
            if (idx != bData.length - 1)
                sb.append(":");
        }
        return sb.toString();
    }


    // When using Android Beam want to start App and send data
    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        // Serves both Beam, which passes an event, and onNewIntent, which passes null; event is
        // never read. When the preference enables it, the app record comes first.
        NdefRecord[] records;

        // See if we want App Start
        SharedPreferences preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        boolean writeAppStart = preferences.getBoolean("WriteAppStart", false);

        if (writeAppStart)
            records = new NdefRecord[]{createAppRecord(), createDataRecord()};
        else
            records = new NdefRecord[]{createDataRecord()};

        return new NdefMessage(records);
    }

    // Back button action
    public void onBackButton(View v) {
        onBackPressed();
    }

    // Back button handler
    @Override
    public void onBackPressed() {
        // finish and a zero transition make the activity close without animation.
        super.onBackPressed();
        finish();
        overridePendingTransition(0, 0);
    }

    // Set up
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_writer);

        // Set up NFC
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Beam callbacks are registered even when NFC is off; only a toast warns the user. A device
        // without NFC has no adapter to register them with.
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            Toast.makeText(this, "NFC Adapter not enabled", Toast.LENGTH_LONG).show();
        }
        if (nfcAdapter != null) {
            nfcAdapter.setNdefPushMessageCallback(this, this);
            nfcAdapter.setOnNdefPushCompleteCallback(this, this);
        }

        // Extract name of the parameter and provisioning (XML or binary) file name
        fileName = getIntent().getStringExtra("NFCFileName");
        String barcodeData = getIntent().getStringExtra("NFCBarcode");

        boolean valid = false;

        // A missing or empty NFCFileName finishes the activity at once.
        if ((fileName != null) && (!fileName.isEmpty())) {
            // Suffixes are matched case-insensitively here, so Setup.XML loads as XML; any other
            // suffix leaves valid false unless barcode data follows.
            if (fileName.toLowerCase().endsWith(".xml")) {
                valid = dataBuilder.buildFromXml(fileName);
            }

            if (fileName.toLowerCase().endsWith(".bin")) {
                valid = dataBuilder.loadProvisioningFile(fileName);
            }

            // A barcode extra overrides the file result: with NFCBarcode present, valid comes only
            // from loadEncodedData, whatever the file suffix.
            if (barcodeData != null) {
                valid = dataBuilder.loadEncodedData(barcodeData.getBytes());
            }

            // Any valid data?
            if (valid) {
                // Handle screen
                statusView = findViewById(R.id.status);
                percentView = findViewById(R.id.percent);
                profileView = findViewById(R.id.profile);
                status2View = findViewById(R.id.status2);

                String name = new File(fileName).getName();

                // The trimming below matches case-sensitively, so Setup.XML is shown with its
                // extension.
                if (fileName.endsWith(".xml"))
                    name = name.substring(0, name.lastIndexOf(".xml"));

                if (fileName.endsWith(".bin"))
                    name = name.substring(0, name.lastIndexOf(".bin"));

                profileView.setText(name);

                // Set-up to catch NFC events
                pendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

                IntentFilter ndefFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

                IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);

                intentFilters = new IntentFilter[]{ndefFilter, techFilter};

                techLists = new String[][]{ new String[]{NfcV.class.getName()}, new String[]{Ndef.class.getName()}, new String[]{NdefFormatable.class.getName()}};

                // Get Firebase Analytics instance
                analytics = ApplicationEx.getAnalytics();

                if(analytics != null) {
                    analytics.setCurrentScreen(this, null /* class override */, null);
                }

            } else {
                Log.e("NFCWriter-WriterAct", "Not valid file :" + fileName);
                Toast.makeText(this, R.string.notvalid, Toast.LENGTH_LONG).show();
                finish();
                overridePendingTransition(0, 0);
                return;
            }

        } else {
            Log.e("NFCWriter-WriterAct", "No filename provided");
            finish();
            overridePendingTransition(0, 0);
            return;
        }
    }

    // Beaming complete
    @Override
    public void onNdefPushComplete(NfcEvent event) {
        // Called when a Beam transfer finishes; the status and the delayed reset follow the same
        // path as a tag write.
        showStatus(R.string.beam);
        scheduleApproachReset();
    }

    // NFC Activity handler
    @Override
    protected void onNewIntent(Intent intent) {

        // Only tag intents are handled; any other intent is ignored.
        final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if (tag == null)
            return;

        // AsyncTask.execute runs the write off the UI thread on the serial executor, so tag events
        // queue one after another.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String[] techList = tag.getTechList();

                boolean processed = false;

                // Only the NfcV technology takes the raw block path; when that write fails, the
                // NDEF attempt below still runs on the same tag.
                for (String tech : techList) {

                    // Is an NFCV Tag?
                    if (tech.equals(NfcV.class.getName())) {
                        if (writeNfcVTag(tag)) {
                            processed = true;
                            break;
                        }
                    }
                }

                if (!processed) {
                    // Prepare NDEF to Write
                    NdefMessage ndefMessage = createNdefMessage(null);

                    writeNdefTag(ndefMessage, tag);
                }
                // A reset is scheduled after every attempt, successful or not.
                scheduleApproachReset();
            }
        });
    }

    // Activity stopped - stop handling NFC events
    @Override
    public void onPause() {
        super.onPause();

        if (nfcAdapter != null) {
            // Foreground dispatch may only be active while the activity is resumed, so it is
            // switched off here and back on in onResume.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    // Start handling NFC Events
    @Override
    public void onResume() {
        super.onResume();

        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
        }
    }
}
