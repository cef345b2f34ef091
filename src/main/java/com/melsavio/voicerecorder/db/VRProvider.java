/*
 * Stores details about each recording (file path, display name, start time, length, extra) in one
 * SQLite table, and exposes that table through a content provider whose single URI accepts SQL
 * text directly. Query runs the selection as a raw query, delete runs it as a statement, update
 * reads its SQL and JSON-encoded arguments from the ContentValues, and insert either adds a row or
 * overwrites the one with the same file path. Static helpers such as saveToDB, isExist,
 * deleteFromDB and the list readers build that SQL and go through the content resolver, so they
 * work only once this provider is registered and created. getAllValuesFromDB and
 * getNeedRemovedFromDB split the rows by whether the file is still on disk, and clear deletes the
 * rows whose files are gone.
 */
package com.melsavio.voicerecorder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import com.melsavio.voicerecorder.CZRecorder;
import com.melsavio.voicerecorder.ConstantsData;
import com.melsavio.voicerecorder.FileUtils;
import com.melsavio.voicerecorder.RecordData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

public class VRProvider extends ContentProvider {

    /**
     * Maps the single table URI to code 100001; any other URI matches nothing, and every operation
     * then does nothing.
     */
    private UriMatcher mUriMatcher;
    /**
     * Application context held statically so the static helpers and the preparation listener can
     * reach the database and the resolver; it is set in onCreate.
     */
    private static Context mAppContext;
    /**
     * Last MediaPlayer created by addDBItem; releasePlayer acts on this field, so addDBItem must
     * have assigned it first.
     */
    public static MediaPlayer player;

    @Override
    public boolean onCreate() {
        mAppContext = getContext().getApplicationContext();
        // initUrimatcher is also called at the top of every operation, so no operation can run
        // with a null matcher.
        initUrimatcher();
        return false;
    }

    /**
     * The matcher and every helper use this same authority and path; changing one without the
     * other makes match return -1.
     */
    public static Uri getUriTableRaw() {
        return Uri.parse("content://com.melsavio.voicerecorder.VRProvider/chao_zhuo_voice_recorder_flow");
    }

    private void initUrimatcher() {
        if (mUriMatcher == null) {
            mUriMatcher = new UriMatcher(-1);
            mUriMatcher.addURI("com.melsavio.voicerecorder.VRProvider","chao_zhuo_voice_recorder_flow",100001);
        }
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Here the selection argument holds a complete SELECT statement rather than a WHERE
        // clause, and projection and sortOrder are ignored. Any failure leaves the cursor null,
        // which the callers treat as no rows.
        initUrimatcher();
        SQLiteDatabase db;
        Cursor cursor = null;
        switch (mUriMatcher.match(uri)) {
        case 100001:
            try {
                db = VoiceRecordDB.getInstance(mAppContext).getWritableDatabase();
                cursor = db.rawQuery(selection, selectionArgs);
            } catch (Exception e) {
            }
            break;
        }
        return cursor;  
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        initUrimatcher();
        switch (mUriMatcher.match(uri)) {
            case 100001:
            // insertToDB turns a repeated file path into an update; the returned URI is always
            // null.
            insertToDB(values);
            break;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        initUrimatcher();
        switch (mUriMatcher.match(uri)) {
            case 100001:
            SQLiteDatabase db = VoiceRecordDB.getInstance(mAppContext)
                    .getWritableDatabase();
            try {
                // Selection is again a full SQL statement, run without bindings when no args are
                // given; the returned count is always 0 whatever the statement changes.
                if (selectionArgs == null) {
                    db.execSQL(selection);
                } else {
                    db.execSQL(selection, selectionArgs);
                }
            } catch (Exception e) {
            }
            break;
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        initUrimatcher();
        switch (mUriMatcher.match(uri)) {
            case 100001:
            SQLiteDatabase db = VoiceRecordDB.getInstance(mAppContext).getWritableDatabase();
            // Update expects the statement under "sql" and its bind arguments as a JSON array
            // string under "jsonarray"; selection and selectionArgs are ignored.
            String sql = values.getAsString("sql");
            String jsonarray= values.getAsString("jsonarray");
            String[] realArgs = parseSqlArgsToStringArray(jsonarray);
            try {
                // A null realArgs, from an absent, empty or unparsable JSON value, runs the
                // statement without bindings.
                if (realArgs == null) {
                    db.execSQL(sql);
                } else {
                    db.execSQL(sql, realArgs);
                }
            } catch (Exception e) {
            }
            break;
        }
        return 0;
    }
    
    private void insertToDB(ContentValues contentValues){
        SQLiteDatabase db;
        String sql;
        String filepath = contentValues.getAsString("filepath");
        // Writes are keyed on filepath: an existing row is overwritten, including a new id,
        // instead of a second row being added.
        boolean isexist = isExist(mAppContext,filepath);
        if (!isexist) {
            sql = "insert into melsavio_vr_table (id,filepath,displayname,starttime,length,extra) values(?,?,?,?,?,?)";
            Object realArgs[] = new Object[] {
               contentValues.getAsString("id"),
               filepath,
               contentValues.getAsString("displayname"),
               contentValues.getAsLong("starttime"),
               contentValues.getAsLong("length"),
               contentValues.getAsString("extra"),
             };
            db = VoiceRecordDB.getInstance(mAppContext).getWritableDatabase();
            try {
               // Failures are caught here, so the caller gets no sign that the row was not
               // written.
               db.execSQL(sql, realArgs);
            } catch (Exception e) {
            }
         } else {
            // The last placeholder binds the looked-up path, so the where clause targets the same
            // row that isExist found.
            sql = "update melsavio_vr_table set id=?,filepath=?,displayname=?,starttime=?,length=?,extra=? where filepath=?";
            Object realArgs[] = new Object[] {
              contentValues.getAsString("id"),
              contentValues.getAsString("filepath"),
              contentValues.getAsString("displayname"),
              contentValues.getAsLong("starttime"),
              contentValues.getAsLong("length"),
              contentValues.getAsString("extra"),
              filepath,
            };
            db = VoiceRecordDB.getInstance(mAppContext).getWritableDatabase();
            try {
               db.execSQL(sql, realArgs);
            } catch (Exception e) {
            }
         }
    }

    /**
     * Turns a JSON array string into bind arguments: ["a",5] gives {"a","5"} because getString
     * converts each element to text. Empty input, [] and malformed JSON all give null, which
     * update reads as no arguments.
     */
    private static String[] parseSqlArgsToStringArray(String bindArgsJsonArrayStr) {
        String[] bindArgsStringArray = null;
        JSONArray bindArgsJsonArray;
        if (TextUtils.isEmpty(bindArgsJsonArrayStr)) {
            return null;
        }
        try {
            bindArgsJsonArray = new JSONArray(bindArgsJsonArrayStr);
            if (bindArgsJsonArray != null && bindArgsJsonArray.length() > 0) {
                bindArgsStringArray = new String[bindArgsJsonArray.length()];
                for (int i = 0; i < bindArgsStringArray.length; i++) {
                    bindArgsStringArray[i] = bindArgsJsonArray.getString(i);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return bindArgsStringArray;
    }

    public static boolean isExist(Context context, String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return false;
        }
        String selection = "select * from melsavio_vr_table where filepath=?";
        String[] selectionArgs = new String[] {
            filepath,
        };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(getUriTableRaw(), null,
                    selection, selectionArgs, null);
        } catch (Exception e) {
        }
        if (cursor == null) {
            return false;
        }
        boolean isExist = false;
        try {
            // Only the first matching row is checked, and its stored path must equal the argument
            // exactly.
            if (cursor.moveToNext()) {
                int itemIndex = cursor.getColumnIndex("filepath");
                String itemPath = cursor.getString(itemIndex);
                if (filepath.equals(itemPath)) {
                        isExist = true;
                }
            }
        } catch (Exception e) {
        } finally {
            cursor.close();
        }
        return isExist;
    }

    public static void saveToDB(Context c, RecordData data) {
       // The record is stored with an empty extra string.
       saveToDB(c,data.mPath, data.mDisplayName,data.mStartTime, data.mLen, "");
    }

    public static void saveToDB(Context c, String filepath, String displayname,
            long starttime,long length,String extra) {
        // Every save creates a new id, including saves that overwrite an existing path.
        String id = createId(System.currentTimeMillis());
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", id);
        contentValues.put("filepath", filepath);
        contentValues.put("displayname", displayname);
        contentValues.put("starttime", starttime);
        contentValues.put("length", length);
        contentValues.put("extra", extra);
        try {
            c.getContentResolver().insert(getUriTableRaw(),
                    contentValues);
        } catch (Exception e) {
        }
    }

    /**
     * Seeds a Random with the current millisecond time and takes its first long, so two saves
     * within the same millisecond get the same id.
     */
    private static String createId(long flow) {
       Random g = new Random(flow);
       return String.valueOf(g.nextLong());
    }

    public static int deleteFromDB(Context context, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return 0;
        }
        String selection = "delete from melsavio_vr_table where filepath=?";
        String[] selectionArgs = new String[] {
               fileName,
        };
        try {
            // The count comes from the provider's delete, which returns 0 for every call.
            return context.getContentResolver().delete(
                    getUriTableRaw(), selection, selectionArgs);
        } catch (Exception e) {
        }
        return 0;
    }

    public static void clear(Context c) {
       List<RecordData> res = getNeedRemovedFromDB(c);
       // Each stale path is deleted one row at a time through deleteFromDB; empty paths are
       // skipped because deleteFromDB would ignore them anyway.
       for (RecordData d : res) { 
           if (TextUtils.isEmpty(d.mPath)) {
               continue;
           }
           deleteFromDB(c, d.mPath);
       }
    }

    public static List<RecordData> getNeedRemovedFromDB(Context context) {
        List<RecordData> res = new ArrayList<RecordData>();
        String selection = "select * from melsavio_vr_table";
        Cursor cursor = context.getContentResolver().query(getUriTableRaw(), null, selection, null, null);
        if (cursor == null) {
            return res;
        }
        try {
           if (cursor.moveToFirst()) {
               int filepathCol = cursor.getColumnIndex("filepath");
               int displaynameCol = cursor.getColumnIndex("displayname");
               int starttimeCol = cursor.getColumnIndex("starttime");
               int lengthCol = cursor.getColumnIndex("length");
               do {
                   RecordData data = new RecordData(cursor.getString(filepathCol),
                                                    cursor.getString(displaynameCol),
                                                    cursor.getLong(starttimeCol),cursor.getLong(lengthCol));
                   // Keeps only rows whose file is missing; these are the stale entries that clear
                   // removes.
                   if (!FileUtils.isFileExist(data.mPath)) {
                       addDataToList(data, res);
                   }
               } while(cursor.moveToNext());
           }
        } catch (Exception e) {
        } finally {
            cursor.close();
        }
        return res;
    }

    public static List<RecordData> getAllValuesFromDB(Context context) {
         List<RecordData> res = new ArrayList<RecordData>();
         String selection = "select * from melsavio_vr_table";
         Cursor cursor = context.getContentResolver().query(getUriTableRaw(), null, selection, null, null);
         if (cursor == null) {
             return res;
         }
         try {
            if (cursor.moveToFirst()) {
                int filepathCol = cursor.getColumnIndex("filepath");
                int displaynameCol = cursor.getColumnIndex("displayname");
                int starttimeCol = cursor.getColumnIndex("starttime");
                int lengthCol = cursor.getColumnIndex("length");
                do {
                    RecordData data = new RecordData(cursor.getString(filepathCol),
                            cursor.getString(displaynameCol),
                            cursor.getLong(starttimeCol),cursor.getLong(lengthCol));
                    // This is the opposite filter to getNeedRemovedFromDB: it keeps rows whose
                    // file still exists, added in descending start-time order.
                    if (FileUtils.isFileExist(data.mPath)) {
                        addDataToList(data, res);
                    }
                } while(cursor.moveToNext());
            }
         } catch (Exception e) {
         } finally {
             cursor.close();
         }
         return res;
    }

    /**
     * Keeps the list newest first: data goes before the first entry with an earlier start time, or
     * at the end otherwise. Example: starts [300,100] plus 200 gives [300,200,100]; a second 300
     * lands after the first 300.
     */
    private static void addDataToList(RecordData data, List<RecordData> res) {
        if (data == null) {
            return;
        }
        if (res.size() <= 0) {
            res.add(data);
            return;
        }
        for (RecordData tmp : res) {
            long tmpstarttime = tmp.mStartTime;
            if (data.mStartTime > tmpstarttime) {
                // Returning right after the add stops the for-each loop before it can step over
                // the list it just changed.
                int index = res.indexOf(tmp);
                res.add(index, data);
                return;
            }
        }
        res.add(data);
    }
    
    
    /**
     * Only plain files directly inside CZRecorder.storagePath are looked at; subfolders are not
     * searched.
     */
    public void searchM4aAll(Context context ) {
        File file = new File(CZRecorder.storagePath);
        if (!file.exists()) return;
        File[] files = file.listFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    addDBItem(files[i]);
                }
            }
        }
    }
    
    private void addDBItem(File file) {
        final String path = file.getPath();
        final String name = file.getName();
        final long lastModified = file.lastModified();
        // Files without the ConstantsData.mfileFormat suffix, and paths already in the table, are
        // skipped, so running the scan again adds no duplicate rows.
        if (!name.endsWith(ConstantsData.mfileFormat) || isExist(mAppContext, path)) {
            return;
        }
        try {
            player = new MediaPlayer();
            player.reset();
            player.setDataSource(path);
            player.prepare();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // MediaPlayer reports the duration in milliseconds, and dividing by 1000
                    // stores whole seconds: 65400 gives 65. The file's last-modified time is
                    // stored as its start time.
                    VRProvider.saveToDB(mAppContext, path, name, lastModified, mp.getDuration() / 1000, null);
                    mp.release();
                }
            });
            player.stop();
        } catch (Exception e) {
            // The failed player is released, but the static field still refers to it.
            player.release();
            e.printStackTrace();
        }
    }
    /**
     * Releases whichever player addDBItem created last.
     */
    public static void releasePlayer() {
        player.release();
    }


}
