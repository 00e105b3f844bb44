/*
 * Robolectric tests of writing a profile onto NFC tags. Before each test, NFC is switched on,
 * AsyncTask work is made to run synchronously, and a valid Good.bin is written. Each tag is
 * delivered to WriterActivity as a TECH_DISCOVERED intent, and the status text is read right
 * after, because the tag I/O has already finished by then. The NfcTags shadows registered in
 * @Config play the tag, and their static fields show what was written.
 */
package com.zebra.ses.nfcwriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NfcTags.NfcVTag.class, NfcTags.NdefTag.class})
public class WriterActivityTest {

    // profile(10) is 18 bytes: the 8-byte header plus 10 payload bytes.
    private final byte[] profile = TestFiles.profile(10);
    private File good;

    @Before
    public void nfcOn() throws Exception {
        // Without the NFC feature, NfcAdapter.getDefaultAdapter returns null.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        // the tag I/O runs where the test can wait for it
        AsyncTask.setDefaultExecutor(Runnable::run);
        good = TestFiles.write("Good.bin", profile);
    }

    private ActivityController<WriterActivity> writer(String fileName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriterActivity.class);
        intent.putExtra("NFCFileName", fileName);
        return Robolectric.buildActivity(WriterActivity.class, intent).setup();
    }

    private String approach(ActivityController<WriterActivity> controller, Tag tag) {
        // newIntent goes through onNewIntent, as a tag found in the foreground would.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        return ((TextView) controller.get().findViewById(R.id.status)).getText().toString();
    }

    private boolean toasted(int message) {
        // Matches any toast shown since the last ShadowToast.reset(), which is why each new case
        // resets first.
        return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(message));
    }

    @Test
    public void writesABinFromTheFileListOntoAnNfcVTag() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.tap(main, "Good");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WriterActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<WriterActivity> controller = Robolectric.buildActivity(WriterActivity.class, intent).setup();
        WriterActivity activity = controller.get();
        assertEquals("Good", ((TextView) activity.findViewById(R.id.profile)).getText().toString());
        assertEquals(activity.getString(R.string.approach), ((TextView) activity.findViewById(R.id.status)).getText().toString());

        // 18 bytes fill blocks 0 to 4, which is 20 bytes.
        assertEquals(activity.getString(R.string.complete), approach(controller, NfcTags.nfcV(64)));
        assertArrayEquals(profile, Arrays.copyOf(NfcTags.NfcVTag.memory, profile.length));
        // Bytes 18 and 19, the rest of block 4, stay zero.
        assertArrayEquals(new byte[2], Arrays.copyOfRange(NfcTags.NfcVTag.memory, 18, 20));

        // a tag of more than 128 blocks holds the profile too
        assertEquals(activity.getString(R.string.complete), approach(controller, NfcTags.nfcV(200)));
        assertArrayEquals(profile, Arrays.copyOf(NfcTags.NfcVTag.memory, profile.length));
    }

    @Test
    public void writesAnXmlProfileOntoAnNdefTag() throws Exception {
        TestFiles.installDefinitions();
        File xml = TestFiles.clockProfile("Clock.xml", "Fast");
        ActivityController<WriterActivity> controller = writer(xml.getPath());

        assertEquals(controller.get().getString(R.string.complete), approach(controller, NfcTags.ndef(1000, true)));

        NdefRecord[] records = NfcTags.NdefTag.written.getRecords();
        assertEquals(1, records.length);
        assertEquals(NdefRecord.TNF_EXTERNAL_TYPE, records[0].getTnf());
        assertArrayEquals(new byte[]{0x11, 0x12, 0x13, 0x14}, records[0].getType());
        assertArrayEquals(new byte[]{
                0x00,
                0x00, 0x00, 0x01, (byte) 0x9D, 0x04, 0x02,   // top-level characteristic: CRC-16 of "Clock", version 4.2
                0x02, 0x01, 'U', 'T', 'C', 0x00,             // TimeZone: code 258, string
                0x03, 0x2C, 0x01,                            // Alarm/Mode: code 3, "Fast" is 300 in the list
                0x04, 0x01},                                 // Enabled: code 4, true
                records[0].getPayload());
    }

    @Test
    public void nfcVTagThatCannotHoldOrKeepTheData() {
        ActivityController<WriterActivity> controller = writer(good.getPath());

        // 16 bytes of memory for 18 bytes of data: nothing is written
        approach(controller, NfcTags.nfcV(4));
        assertTrue(toasted(R.string.toosmall));
        // Four blocks give only 16 bytes, and all of them are still zero.
        assertArrayEquals(new byte[16], NfcTags.NfcVTag.memory);

        // a block that reads back different stops the write; the tag has no NDEF to fall back on
        ShadowToast.reset();
        Tag tag = NfcTags.nfcV(64);
        // Set after nfcV(), because nfcV() resets it to -1. Block 1 is bytes 4 to 7.
        NfcTags.NfcVTag.corruptBlock = 1;
        assertEquals(controller.get().getString(R.string.ndefnosupport), approach(controller, tag));
        assertTrue(toasted(R.string.failed));
        assertFalse(toasted(R.string.complete));
        // Blocks 2 and 3 stay empty, so the write stops at the block that failed its read-back and
        // does not go on.
        assertArrayEquals(new byte[8], Arrays.copyOfRange(NfcTags.NfcVTag.memory, 8, 16));

        // a tag that answers every write and read with its error flag is not written either
        ShadowToast.reset();
        tag = NfcTags.nfcV(64);
        // Set after nfcV(), which clears it.
        NfcTags.NfcVTag.locked = true;
        assertEquals(controller.get().getString(R.string.ndefnosupport), approach(controller, tag));
        assertFalse(toasted(R.string.complete));
    }

    @Test
    public void ndefTagThatIsReadOnlyOrTooSmall() {
        ActivityController<WriterActivity> controller = writer(good.getPath());

        // A read-only tag gets readonly. Next, 8 bytes of room for 18 bytes of data gets toosmall.
        assertEquals(controller.get().getString(R.string.readonly), approach(controller, NfcTags.ndef(1000, false)));
        assertEquals(controller.get().getString(R.string.toosmall), approach(controller, NfcTags.ndef(8, true)));
        assertNull(NfcTags.NdefTag.written);
    }

    @Test
    public void aFileThatDoesNotLoadClosesTheScreen() throws Exception {
        TestFiles.installDefinitions();
        File unknownParm = TestFiles.write("Parm.xml", "<wap-provisioningdoc><characteristic type=\"Clock\">"
                + "<parm name=\"Volume\" value=\"3\"/></characteristic></wap-provisioningdoc>");
        File unknownCharacteristic = TestFiles.write("Type.xml", "<wap-provisioningdoc><characteristic type=\"Clock\">"
                + "<characteristic type=\"Timer\"/></characteristic></wap-provisioningdoc>");
        File unknownList = TestFiles.clockProfile("List.xml", "Medium");

        // There are four ways to fail: an unknown parm, an unknown nested characteristic, a value
        // missing from its list, and a missing file.
        for (File file : new File[]{unknownParm, unknownCharacteristic, unknownList, new File(good.getParent(), "Missing.bin")}) {
            ShadowToast.reset();
            // Only create() runs, so the file has to be refused while the activity is being
            // created.
            WriterActivity activity = Robolectric.buildActivity(WriterActivity.class,
                    new Intent().putExtra("NFCFileName", file.getPath())).create().get();
            // The file name becomes the failure message, so a failing run shows which case broke.
            assertTrue(file.getName(), activity.isFinishing());
            assertTrue(toasted(R.string.notvalid));
        }
    }
}
