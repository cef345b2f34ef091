/*
 * Tests save as, the file browser and share. openBrowser clicks save as on the first row, takes
 * the intent started for a result and builds FileBrowser from it, and open clicks a browser row by
 * its title. handBack returns the browser's result to MainActivity as the system would. Results
 * are checked on external storage, in the list rows and in the started intents.
 */
package com.melsavio.voicerecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class SaveAsTest extends AppTestBase {

    /** Save as on the first row, and the file browser that it starts. */
    private static FileBrowser openBrowser(MainActivity activity) {
        click(rows(activity.getListView()).get(0), R.id.record_save_as);
        // Robolectric only records the start, so the browser is built by hand from this intent.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FileBrowser.class.getName(), intent.getComponent().getClassName());
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
        idle();
        return browser;
    }

    /**
     * Throws when no laid-out row has that title.
     */
    private static void open(FileBrowser browser, String title) {
        List<View> rows = rows(browser.getListView());
        for (int i = 0; i < rows.size(); i++) {
            if (title.equals(text(rows.get(i), R.id.f_title))) {
                shadowOf(browser.getListView()).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void handBack(MainActivity activity, FileBrowser browser) {
        // Delivers the result code and intent the browser set, or a null intent after cancel.
        ShadowActivity shadow = shadowOf(browser);
        shadowOf(activity).receiveResult(browser.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    @Test
    public void saveAsCopiesTheRecordingIntoTheChosenFolder() throws Exception {
        File file = saved("Record1.m4a", 1000, 3);
        // Known bytes, to compare with the copy.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        MainActivity activity = launch();
        FileBrowser browser = openBrowser(activity);
        EditText name = (EditText) browser.findViewById(R.id.editTextFilename);
        assertEquals("Record1.m4a", name.getText().toString());
        // The selection ends at 7, after the base name, so typing replaces only "Record1" and
        // keeps ".m4a".
        assertEquals("Record1".length(), name.getSelectionEnd());

        open(browser, browser.getString(R.string.my_doc));
        // The extension is added, giving Copy.m4a in Documents.
        name.setText("Copy");
        browser.findViewById(R.id.btnOK).performClick();
        assertTrue(browser.isFinishing());
        handBack(activity, browser);

        File copy = new File(Environment.getExternalStorageDirectory(), "Documents/Copy.m4a");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
        // The copy gets its own row beside the original.
        assertEquals(2, rows(activity.getListView()).size());
    }

    @Test
    public void browserListsFoldersThenFilesAndWalksThePath() throws Exception {
        saved("Record1.m4a", 1000, 3);
        // 2048 bytes shows as "2.00 KB" and 100 bytes as "100.00 B"; the folder zeta comes first
        // to show that folders precede files.
        recording("big.m4a", 2048, 1000);
        new File(CZRecorder.storagePath, "zeta").mkdir();
        FileBrowser browser = openBrowser(launch());
        List<View> top = rows(browser.getListView());
        assertEquals(browser.getString(R.string.my_download), text(top.get(0), R.id.f_title));
        assertEquals(browser.getString(R.string.my_doc), text(top.get(1), R.id.f_title));

        open(browser, "VoiceRecorder");
        List<View> rows = rows(browser.getListView());
        assertEquals("zeta", text(rows.get(0), R.id.f_title));
        assertEquals("big.m4a", text(rows.get(1), R.id.f_title));
        assertEquals("2.00 KB", text(rows.get(1), R.id.f_text));
        assertEquals("Record1.m4a", text(rows.get(2), R.id.f_title));
        assertEquals("100.00 B", text(rows.get(2), R.id.f_text));

        ViewGroup path = (ViewGroup) browser.findViewById(R.id.pathButtons);
        // Three path buttons, the last naming the opened folder; the first leads back to the top
        // list with a single button.
        assertEquals(3, path.getChildCount());
        assertEquals("VoiceRecorder", ((TextView) path.getChildAt(2)).getText().toString());
        path.getChildAt(0).performClick();
        idle();
        assertEquals(1, path.getChildCount());
        assertEquals(browser.getString(R.string.my_download), text(rows(browser.getListView()).get(0), R.id.f_title));
    }

    @Test
    public void anEmptyNameOrCancelCopiesNothing() throws Exception {
        saved("Record1.m4a", 1000, 3);
        MainActivity activity = launch();
        FileBrowser browser = openBrowser(activity);
        ((EditText) browser.findViewById(R.id.editTextFilename)).setText("");
        browser.findViewById(R.id.btnOK).performClick();
        // An empty name keeps the browser open.
        assertFalse(browser.isFinishing());

        browser.findViewById(R.id.btncancel).performClick();
        assertTrue(browser.isFinishing());
        // Cancel finishes without a result intent, so no copy is made and one row remains.
        assertNull(shadowOf(browser).getResultIntent());
        handBack(activity, browser);
        assertEquals(1, rows(activity.getListView()).size());
    }

    @Test
    public void shareSendsTheAudioFile() throws Exception {
        File file = saved("Record1.m4a", 1000, 3);
        MainActivity activity = launch();
        click(rows(activity.getListView()).get(0), R.id.record_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
