package com.zebra.ses.nfcwriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Base64;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PrintHost.Pdf.class, PrintHost.Spooler.class})
public class BarcodeTest {

    // 1,600 bytes after the header: "50" and 2,136 Base64 characters make 9 barcodes
    private final byte[] profile = TestFiles.profile(1600);
    private final Application context = RuntimeEnvironment.getApplication();
    private File bin;

    @Before
    public void files() throws Exception {
        bin = TestFiles.write("Big.bin", profile);
        AsyncTask.setDefaultExecutor(Runnable::run);
        PrintHost.Pdf.pages.clear();
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new PDF417Reader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private void scan(String text) {
        context.sendBroadcast(new Intent("com.zebra.ses.nfcwriter.BARCODE").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.symbol.datawedge.data_string", text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> pageTexts(int page) {
        return PrintHost.Pdf.pages.get(page).texts;
    }

    @Test
    public void exportedBarcodesScanBackIntoTheSameBin() throws Exception {
        File pdf = new File(bin.getParent(), "Big.pdf");
        Intent print = new Intent().putExtra("NFCFileName", bin.getPath()).putExtra("PrintFileName", pdf.getPath())
                .putExtra("ImageFile", bin.getParent() + "/Big");
        assertTrue(Robolectric.buildActivity(PrintActivity.class, print).setup().get().isFinishing());
        assertEquals(2, PrintHost.Pdf.pages.size());
        assertTrue(pdf.exists());

        List<String> texts = new ArrayList<>();
        for (int n = 1; n <= 9; n++) {
            texts.add(decode(BitmapFactory.decodeFile(bin.getParent() + "/Big (" + n + ").png")));
        }
        assertTrue(!new File(bin.getParent(), "Big (10).png").exists());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        scan(texts.get(0));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();
        Robolectric.buildActivity(ScanActivity.class, intent).setup();
        for (String text : texts.subList(1, 9)) {
            scan(text);
        }

        Dialog save = ShadowDialog.getLatestDialog();
        save.findViewById(R.id.yes).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        EditText fileName = name.findViewById(R.id.filename);
        assertEquals(context.getString(R.string.barcode_filename), fileName.getText().toString());
        fileName.setText("Copy");
        name.findViewById(R.id.yes).performClick();

        assertArrayEquals(profile, Files.readAllBytes(new File(bin.getParent(), "Copy.bin").toPath()));
    }

    @Test
    public void everyBarcodeLandsOnAPageSevenToAnA4Page() throws Exception {
        ApplicationEx.getDataBuilder().loadProvisioningFile(bin.getPath());
        new BarcodePrintAdapter(context).printToPdf(bin.getParent() + "/Big.pdf");

        // from the file list with NFC off, BarcodeActivity hands the adapter to the print framework
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.tap(main, "Big");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BarcodeActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(BarcodeActivity.class, intent).setup();

        PrintDocumentAdapter adapter = PrintHost.Spooler.adapter;
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("300", "300 dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        PrintDocumentAdapter.LayoutResultCallback layout = new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
                info[0] = documentInfo;
            }
        };
        adapter.onLayout(null, a4, new CancellationSignal(), layout, new Bundle());
        assertEquals(2, info[0].getPageCount());

        File out = new File(bin.getParent(), "spool.pdf");
        PageRange[] written = new PageRange[1];
        ParcelFileDescriptor destination = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                written[0] = pages[0];
            }
        });
        assertEquals(PageRange.ALL_PAGES, written[0]);
        destination.close();
        assertTrue(out.length() > 0);

        // printToPdf's two pages, then the spooler's two
        assertEquals(4, PrintHost.Pdf.pages.size());
        for (int first : new int[]{0, 2}) {
            assertEquals(List.of("Barcode :1 / 9", "Barcode :2 / 9", "Barcode :3 / 9", "Barcode :4 / 9",
                    "Barcode :5 / 9", "Barcode :6 / 9", "Barcode :7 / 9"), pageTexts(first));
            assertEquals(List.of("Barcode :8 / 9", "Barcode :9 / 9"), pageTexts(first + 1));
            // the last barcode: order 9 of 9, then the payload from character 2,048 on
            String payload = "50" + Base64.encodeToString(Arrays.copyOfRange(profile, 8, profile.length), Base64.NO_WRAP);
            String last = decode(PrintHost.Pdf.pages.get(first + 1).barcodes.get(1));
            assertEquals("\u0009\u0009" + payload.substring(2048), last.charAt(0) + "" + last.charAt(1) + last.substring(4));
        }

        // narrow media turns each barcode to 250 points high: one to a 3 by 5 inch card
        PrintAttributes card = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_INDEX_3X5)
                .setResolution(new PrintAttributes.Resolution("300", "300 dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        adapter.onLayout(null, card, new CancellationSignal(), layout, new Bundle());
        assertEquals(9, info[0].getPageCount());
    }

    @Test
    public void scannerIsSetUpAtStart() {
        Robolectric.buildActivity(MainActivity.class).setup();

        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        assertEquals(2, broadcasts.size());
        for (Intent broadcast : broadcasts) {
            assertEquals("com.symbol.datawedge.api.ACTION", broadcast.getAction());
        }

        // Android copies a broadcast when it is sent; Robolectric keeps the sent Intent, so the
        // contents are read from copies taken at each send
        List<Intent> sent = new ArrayList<>();
        DataWedgeSetup.configureDataWedge(new ContextWrapper(context) {
            @Override
            public void sendBroadcast(Intent intent) {
                sent.add(new Intent(intent));
            }
        });
        Bundle created = sent.get(0).getBundleExtra("com.symbol.datawedge.api.SET_CONFIG");
        assertEquals("CREATE_IF_NOT_EXIST", created.getString("CONFIG_MODE"));
        assertEquals("com.zebra.ses.nfcwriter.BARCODE",
                created.getBundle("PLUGIN_CONFIG").getBundle("PARAM_LIST").getString("intent_action"));
        Bundle updated = sent.get(1).getBundleExtra("com.symbol.datawedge.api.SET_CONFIG");
        assertEquals("UPDATE", updated.getString("CONFIG_MODE"));
        assertEquals("false", updated.getBundle("PLUGIN_CONFIG").getBundle("PARAM_LIST").getString("keystroke_output_enabled"));
    }

    @Test
    public void scansOfAnotherProfileOrOutOfRangeAreInvalid() {
        Intent intent = new Intent().putExtra("Barcode", "\u0001\u0003AB50AAAA".getBytes()).putExtra("Path", bin.getParent());
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();

        for (String text : new String[]{"\u0002\u0003", "\u0002\u0003AC50BB", "\u0002\u0004AB50BB", "\u0004\u0003AB50BB", "\u0000\u0003AB50BB"}) {
            ShadowToast.reset();
            scan(text);
            assertEquals(text, context.getString(R.string.invalid), ShadowToast.getTextOfLatestToast());
        }

        ListAdapter parts = ((GridView) scan.findViewById(R.id.barcodeview)).getAdapter();
        assertEquals(3, parts.getCount());
        assertEquals("50AAAA", parts.getItem(0));
        assertEquals("", parts.getItem(1));
        assertEquals("", parts.getItem(2));
        assertNull(ShadowDialog.getLatestDialog());

        // a first scan too short to carry the header closes the screen
        Intent tooShort = new Intent().putExtra("Barcode", "\u0001\u0003".getBytes()).putExtra("Path", bin.getParent());
        assertTrue(Robolectric.buildActivity(ScanActivity.class, tooShort).setup().get().isFinishing());
    }
}
