/*
 * Exercises recording and playback through MainActivity's buttons, reading CZRecorder's state (0
 * idle, 1 recording, 2 playing, 3 paused) and the shadowed button backgrounds. Recording uses real
 * wall-clock time, while playback runs on ShadowMediaPlayer, advanced by the main looper. The last
 * test turns the recordings folder into a file and listens in on the recorder's errors.
 */
package com.melsavio.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.melsavio.voicerecorder.db.VRProvider;

import org.junit.Test;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class RecordTest extends AppTestBase {

    private static int background(View view) {
        // The resource id the background drawable was created from, as recorded by Robolectric.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void recordButtonRecordsANewNumberedMemo() throws Exception {
        // With Record2 already saved, the new memo must come out as Record3, not Record1 or
        // Record2.
        saved("Record2.m4a", 1000, 4);
        MainActivity activity = launch();
        View button = activity.findViewById(R.id.start_record);

        button.performClick();
        assertEquals(1, activity.mRecorder.state());
        assertEquals(R.drawable.btn_stop, background(button));
        // CZRecorder measures length with System.currentTimeMillis, so real time must pass: 1100
        // ms gives 1 s, shown "00:01".
        Thread.sleep(1100);
        button.performClick();
        // Runs the work posted after recordFinished that puts the new row into the list.
        idle();

        assertEquals(0, activity.mRecorder.state());
        assertEquals(R.drawable.btn_record, background(button));
        List<View> rows = rows(activity.getListView());
        assertEquals(2, rows.size());
        assertEquals("Record3", text(rows.get(0), R.id.record_name));
        assertEquals("00:01", text(rows.get(0), R.id.record_len));
        assertTrue(new File(CZRecorder.storagePath, "Record3.m4a").exists());
    }

    @Test
    public void playPausesResumesAndResetsAtTheEnd() throws Exception {
        saved("Record1.m4a", 1000, 3);
        MainActivity activity = launch();
        View row = rows(activity.getListView()).get(0);
        View play = row.findViewById(R.id.start_play);

        // One button cycles through play (2), pause (3) and resume (2).
        click(row, R.id.start_play);
        assertEquals(2, activity.mRecorder.state());
        assertEquals(R.drawable.btn_pause, background(play));
        click(row, R.id.start_play);
        assertEquals(3, activity.mRecorder.state());
        click(row, R.id.start_play);
        assertEquals(2, activity.mRecorder.state());

        // Four seconds of looper time passes the 3 s duration, so the player completes;
        // onCompletion sets idle, and the callback resets the button and the progress bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, activity.mRecorder.state());
        assertEquals(R.drawable.btn_play, background(play));
        assertEquals(0, ((ProgressBar) row.findViewById(R.id.play_progress)).getProgress());
    }

    @Test
    public void recordingWhereNoFileCanBeMadeReportsAnErrorAndStoresNothing() throws Exception {
        File folder = new File(CZRecorder.storagePath);
        // The folder becomes a plain file, so createNewFile throws in startRecording and
        // STORAGE_ACCESS_ERROR results.
        folder.delete();
        assertTrue(folder.createNewFile());
        final MainActivity activity = launch();
        final List<Integer> errors = new ArrayList<>();
        // Replaces the listener to collect errors while passing state and finish events on, so the
        // screen still reacts.
        activity.mRecorder.setOnStateChangedListener(new CZRecorder.OnStateChangedListener() {
            public void onStateChanged(int state) { activity.onStateChanged(state); }
            public void onError(int error) { errors.add(error); }
            public void recordFinished() { activity.recordFinished(); }
        });

        View button = activity.findViewById(R.id.start_record);
        button.performClick();
        assertEquals(1, errors.size());
        assertEquals(0, activity.mRecorder.state());
        assertNull(activity.mRecorder.sampleFile());
        // A second press must still leave nothing in the database and keep the empty view showing.
        button.performClick();
        idle();

        assertTrue(VRProvider.getAllValuesFromDB(activity).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }
}
