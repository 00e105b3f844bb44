/*
 * Robolectric tests of the file browser screen. Every test starts from files that @Before lays in
 * external storage and then builds MainActivity. The tests drive the grid through static helpers:
 * find an item by its label, tap it, long press it, then pick a popup item. WriterActivityTest
 * reuses these helpers. The asserted lists show which files the screen shows and which it hides,
 * and the order it gives them, with folders first.
 */
package com.zebra.ses.nfcwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private File root;

    /**
     * Lays out four files: a subfolder holding a valid profile, a valid Good.bin, Bad.bin with a
     * wrong signature, and an XML profile.
     */
    @Before
    public void files() throws Exception {
        root = Environment.getExternalStorageDirectory();
        TestFiles.write("Folder/Inner.bin", TestFiles.profile(4));
        // profile(1992) adds the 8-byte header, so Good.bin is 2000 bytes, which is the size the
        // description cell must show.
        TestFiles.write("Good.bin", TestFiles.profile(1992));
        // The length bytes 0, 12 match the 12-byte array. Bytes 4 to 7 are 1, 2, 3, 4 where the
        // signature 0B 0C 0D 0E belongs, so the list leaves this file out.
        TestFiles.write("Bad.bin", new byte[]{0, 8, 0, 12, 1, 2, 3, 4, 5, 6, 7, 8});
        TestFiles.clockProfile("Clock.xml", "Fast");
    }

    /**
     * Reads the labels from the adapter's ScanItem objects, in the order the adapter holds them.
     */
    static List<String> labels(MainActivity activity) {
        ListAdapter adapter = ((GridView) activity.findViewById(R.id.fileview)).getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(((ScanItem) adapter.getItem(i)).label);
        }
        return labels;
    }

    static void tap(MainActivity activity, String label) {
        GridView grid = activity.findViewById(R.id.fileview);
        // The label must be listed, because indexOf returns -1 otherwise. The view passed is null,
        // so this works only while the click listener ignores its view argument.
        int position = labels(activity).indexOf(label);
        grid.performItemClick(null, position, position);
    }

    static PopupMenu longPress(MainActivity activity, String label) {
        GridView grid = activity.findViewById(R.id.fileview);
        int position = labels(activity).indexOf(label);
        // Calls the long-click listener directly, passing the grid as both parent and view and the
        // position as the id. The popup it returns is whichever one was shown last, so the
        // listener has to open a PopupMenu.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid, position, position);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void choose(PopupMenu popup, int id) {
        // Finds menu items by id. For the long-press menu those ids are string resource ids, such
        // as R.string.edit.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    @Test
    public void listsProfilesAndBrowsesFolders() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // no definitions on the device: XML profiles are left out, like a .bin without signature
        assertEquals(List.of("Folder", "Good"), labels(activity));
        GridView grid = activity.findViewById(R.id.fileview);
        // Position 1 is Good, because Folder is at 0.
        View row = grid.getAdapter().getView(1, null, grid);
        assertEquals("Good", ((TextView) row.findViewById(R.id.filename)).getText().toString());
        assertEquals(Formatter.formatFileSize(activity, 2000), ((TextView) row.findViewById(R.id.description)).getText().toString());

        tap(activity, "Folder");
        // The path shown is the absolute folder path with a trailing slash.
        assertEquals(root.getPath() + "/Folder/", ((TextView) activity.findViewById(R.id.path)).getText().toString());
        assertEquals(List.of("Inner"), labels(activity));

        // Back first climbs one folder level and leaves the activity open.
        activity.onBackButton(null);
        assertEquals(List.of("Folder", "Good"), labels(activity));
        assertFalse(activity.isFinishing());

        // At the root, the first back only shows the backexit toast. The second back finishes the
        // activity.
        activity.onBackButton(null);
        assertEquals(activity.getString(R.string.backexit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackButton(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listsXmlProfilesWhereDefinitionsAreLoaded() throws Exception {
        // The definitions must be installed before the activity is built. Writing them also
        // creates the stagenow folder, which is why "stagenow" appears in the list next to Clock.
        TestFiles.installDefinitions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(List.of("Folder", "stagenow", "Clock", "Good"), labels(activity));
    }

    @Test
    public void aboutOpensFromTheMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Any view can anchor the menu; the path text is used here.
        activity.displayMenu(activity.findViewById(R.id.path));
        choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.about);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The about view must hold two lines.
        assertEquals("NFC Writer\n1.0", ((TextView) about.findViewById(R.id.about)).getText().toString());
    }

    @Test
    public void editSavesTheChangedText() throws Exception {
        TestFiles.installDefinitions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        choose(longPress(activity, "Clock"), R.string.edit);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The editor receives the absolute path of the file in the "NFCFileName" extra.
        assertEquals(root.getPath() + "/Clock.xml", intent.getStringExtra("NFCFileName"));
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        EditText text = edit.findViewById(R.id.text);
        // The editor loads the file's raw XML into the text field.
        assertTrue(text.getText().toString().contains("value=\"Fast\""));

        text.setText(text.getText().toString().replace("Fast", "Slow"));
        // Save writes the text back to the same file and then finishes the editor.
        edit.findViewById(R.id.save).performClick();

        assertTrue(new String(Files.readAllBytes(new File(root, "Clock.xml").toPath())).contains("value=\"Slow\""));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void shareSendsTheFileThroughTheProvider() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        PopupMenu popup = longPress(activity, "Good");
        // Edit is offered for XML profiles only
        assertEquals(null, popup.getMenu().findItem(R.string.edit));
        choose(popup, R.string.share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent arrives wrapped in a chooser, so it is unwrapped from EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is sent as a content URI under the app's provider authority, never as a file:
        // URI.
        assertEquals("content", uri.getScheme());
        assertEquals("com.zebra.ses.nfcwriter.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Good.bin"));
    }
}
