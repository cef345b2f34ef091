/*
 * Drives MainActivity's row and menu dialogs end to end: rename, delete, delete all and the about
 * screen. Each test saves recordings through the base class, launches the activity, clicks a row
 * button or a popup menu item, and then acts on the newest CommonDlg through its dlg_edit and
 * dlg_right views. Results are checked on storage, in the list rows, on the empty view, in toasts
 * and in the database.
 */
package com.melsavio.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.melsavio.voicerecorder.activity.AboutActivity;
import com.melsavio.voicerecorder.db.VRProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class DialogsTest extends AppTestBase {

    /**
     * Always the dialog opened last, so each helper acts on whatever the previous click opened.
     */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
    }

    private static void type(String text) {
        ((EditText) dialog().findViewById(R.id.dlg_edit)).setText(text);
    }

    /**
     * The overflow click shows a PopupWindow, and its content view holds the menu items.
     */
    private static View menu(MainActivity activity) {
        activity.findViewById(R.id.iv_menu_right).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    @Test
    public void renameShowsTheNameWithoutExtensionAndRenamesFileAndRow() throws Exception {
        File file = saved("Record1.m4a", 5000, 7);
        MainActivity activity = launch();
        click(rows(activity.getListView()).get(0), R.id.record_rename);
        // The extension is cut off for editing.
        assertEquals("Record1", text(dialog(), R.id.dlg_edit));

        // An empty name leaves both the file and the row as they were.
        type("");
        click(dialog(), R.id.dlg_right);
        assertTrue(file.exists());
        assertEquals("Record1", text(rows(activity.getListView()).get(0), R.id.record_name));

        // "Memo" gets ".m4a" added, and only the name and path change: the length (7 s shown as
        // "00:07") and the start time 5000 stay.
        type("Memo");
        click(dialog(), R.id.dlg_right);
        assertFalse(file.exists());
        assertTrue(new File(CZRecorder.storagePath, "Memo.m4a").exists());
        List<View> rows = rows(activity.getListView());
        assertEquals(1, rows.size());
        assertEquals("Memo", text(rows.get(0), R.id.record_name));
        assertEquals("00:07", text(rows.get(0), R.id.record_len));
        assertEquals(5000, VRProvider.getAllValuesFromDB(app).get(0).mStartTime);
    }

    @Test
    public void renameNeverReplacesAnotherRecording() throws Exception {
        File first = saved("Record1.m4a", 1000, 1);
        File second = saved("Record2.m4a", 2000, 2);
        // Second is cut to one byte, so a size of 1 afterwards proves the 100-byte first file was
        // not renamed over it.
        Files.write(second.toPath(), new byte[] {2});
        MainActivity activity = launch();
        // Row 1 is Record1, the older start time, since rows are listed newest first.
        click(rows(activity.getListView()).get(1), R.id.record_rename);

        type("Record2");
        click(dialog(), R.id.dlg_right);
        assertTrue(first.exists());
        assertEquals(1, Files.size(second.toPath()));
        assertEquals(2, rows(activity.getListView()).size());
    }

    @Test
    public void deleteRemovesFileAndRow() throws Exception {
        File file = saved("Record1.m4a", 1000, 1);
        MainActivity activity = launch();
        click(rows(activity.getListView()).get(0), R.id.record_delete);
        click(dialog(), R.id.dlg_right);

        assertFalse(file.exists());
        assertTrue(rows(activity.getListView()).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void deleteAllAsksThenRemovesEverythingOrSaysThereIsNothing() throws Exception {
        MainActivity activity = launch();
        click(menu(activity), R.id.menu_removeall);
        // No dialog has opened in this test yet, so null proves that delete all went straight to
        // the toast.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.not_exist), ShadowToast.getTextOfLatestToast());

        File first = saved("Record1.m4a", 1000, 1);
        File second = saved("Record2.m4a", 2000, 2);
        // Launched again so that the new rows are loaded.
        activity = launch();
        click(menu(activity), R.id.menu_removeall);
        click(dialog(), R.id.dlg_right);

        assertFalse(first.exists() || second.exists());
        assertTrue(rows(activity.getListView()).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(activity.getString(R.string.deleted_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        MainActivity activity = launch();
        click(menu(activity), R.id.menu_about);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric doesn't start the activity itself, so the test builds it from the recorded
        // intent; the test build's version name is expected to be "1.0".
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("1.0", text(about.getWindow().getDecorView(), R.id.about_version));
    }
}
