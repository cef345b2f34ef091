/*
 * Base class for Robolectric tests of the app. A @Before step resets storage, the database
 * singleton and the provider. Static helpers make recordings, launch the main screen, read list
 * rows and click views. They drain the main looper after each action so that posted work has run
 * before the assertions.
 */
package com.melsavio.voicerecorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.voicerecorder.db.VRProvider;
import com.melsavio.voicerecorder.db.VoiceRecordDB;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part that a device plays: one external storage for the life of the process
 * (Robolectric makes a new one for each test, while the app keeps its paths in static fields),
 * a fresh database, the content provider made before any activity, and media info for each
 * recording that Robolectric's MediaPlayer is to play.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Made once, when the class is loaded, and pointed to again before every test, so a
     * storagePath fixed at CZRecorder's class load stays valid.
     */
    private static final Path STORAGE = tempDir();
    protected Context app;

    @Before
    public void setUpHost() throws Exception {
        // Removes everything an earlier test left behind; the folder itself stays.
        deleteBelow(STORAGE.toFile());
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        // Closes and clears VoiceRecordDB's static sInstance by reflection, so no database object
        // from an earlier test reaches this one.
        Field db = VoiceRecordDB.class.getDeclaredField("sInstance");
        db.setAccessible(true);
        VoiceRecordDB previous = (VoiceRecordDB) db.get(null);
        if (previous != null) {
            previous.close();
        }
        db.set(null, null);
        // Registered under its authority before any activity queries it.
        Robolectric.setupContentProvider(VRProvider.class, "com.melsavio.voicerecorder.VRProvider");
        app = RuntimeEnvironment.getApplication();
        // Made again because deleteBelow removed it.
        new File(CZRecorder.storagePath).mkdirs();
    }

    /** A file of the given size in the recordings folder that plays for durationMs. */
    static File recording(String name, int bytes, int durationMs) throws IOException {
        File f = new File(CZRecorder.storagePath, name);
        Files.write(f.toPath(), new byte[bytes]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return f;
    }

    File saved(String name, long startTime, long lenSeconds) throws IOException {
        // The cast binds to lenSeconds before the multiply, so 7 becomes 7000 ms; the database row
        // then gets the same length in seconds.
        File f = recording(name, 100, (int) lenSeconds * 1000);
        VRProvider.saveToDB(app, f.getPath(), name, startTime, lenSeconds, "");
        return f;
    }

    static MainActivity launch() {
        // setup() runs create, start and resume, and idle() then runs whatever those posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns only the child views the ListView has laid out, which covers every row in these
     * small lists.
     */
    static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    /**
     * Wraps the checked exception because a static field initializer can't throw one.
     */
    private static Path tempDir() {
        try {
            return Files.createTempDirectory("voicerecorder-storage");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Depth first: children go before their folder, and dir itself is kept. listFiles returns null
     * for a plain file, which ends the recursion.
     */
    private static void deleteBelow(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            deleteBelow(f);
            f.delete();
        }
    }
}
