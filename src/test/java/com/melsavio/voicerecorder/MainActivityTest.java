/*
 * Checks how MainActivity fills its list: from saved database rows, from a one-time scan of the
 * recordings folder for .m4a files, and on pull to refresh. It also checks how VRProvider keeps
 * one row per path and drops rows whose files are gone once the activity stops. Recordings come
 * from the base class helpers, and each result is read back from the laid-out rows or the
 * provider.
 */
package com.melsavio.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.melsavio.voicerecorder.db.VRProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsSavedRecordingsOrTheEmptyView() throws Exception {
        // With nothing saved, the empty view shows.
        assertEquals(View.VISIBLE, launch().findViewById(R.id.empty).getVisibility());

        long start = 1700000000000L;
        saved("Record1.m4a", start, 125);
        MainActivity activity = launch();
        List<View> rows = rows(activity.getListView());
        assertEquals(1, rows.size());
        assertEquals("Record1", text(rows.get(0), R.id.record_name));
        // The expected text uses the same pattern and default time zone, not a fixed string.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(start), text(rows.get(0), R.id.record_time));
        // 125 s is 2 min 5 s.
        assertEquals("02:05", text(rows.get(0), R.id.record_len));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void startScansStorageForM4aFilesOnce() throws Exception {
        // Only .m4a files are picked up, the newer modification time listed first; 65000 ms shows
        // as "01:05".
        recording("old.m4a", 10, 5000).setLastModified(1600000000000L);
        recording("new.m4a", 10, 65000).setLastModified(1700000000000L);
        recording("notes.txt", 10, 1000);

        List<View> rows = rows(launch().getListView());
        assertEquals(2, rows.size());
        assertEquals("new", text(rows.get(0), R.id.record_name));
        assertEquals("01:05", text(rows.get(0), R.id.record_len));
        assertEquals("old", text(rows.get(1), R.id.record_name));
        assertEquals("00:05", text(rows.get(1), R.id.record_len));
        // The provider's player, which read the durations, must be released once the scan is done.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(VRProvider.player).getState());

        // A second launch adds no duplicate rows.
        launch();
        assertEquals(2, VRProvider.getAllValuesFromDB(app).size());
    }

    @Test
    public void pullToRefreshAddsNewFilesAndStopsTheSpinner() throws Exception {
        MainActivity activity = launch();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.refresh_container);
        recording("later.m4a", 10, 3000);
        swipe.setRefreshing(true);

        // The new file shows only after a refresh; one second of looper time runs the delayed work
        // that stops the spinner.
        activity.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        List<View> rows = rows(activity.getListView());
        assertEquals(1, rows.size());
        assertEquals("later", text(rows.get(0), R.id.record_name));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void providerKeepsOneRowPerPathNewestFirstAndStopDropsMissingFiles() throws Exception {
        File first = saved("a.m4a", 1000, 1);
        saved("b.m4a", 3000, 2);
        // Saving a.m4a again replaces its row rather than adding one: still two rows, with a first
        // at start 5000 and length 9.
        VRProvider.saveToDB(app, first.getPath(), "a.m4a", 5000, 9, "");

        List<RecordData> all = VRProvider.getAllValuesFromDB(app);
        assertEquals(2, all.size());
        assertEquals(first.getPath(), all.get(0).mPath);
        assertEquals(9, all.get(0).mLen);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The file is deleted after launch, so only the pause and stop steps can notice it and
        // remove its row.
        assertTrue(first.delete());
        controller.pause().stop();
        assertTrue(VRProvider.getNeedRemovedFromDB(app).isEmpty());
        assertEquals(1, VRProvider.getAllValuesFromDB(app).size());
    }
}
