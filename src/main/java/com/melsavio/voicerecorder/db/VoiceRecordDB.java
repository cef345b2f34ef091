/*
 * Opens the SQLite file that holds the recordings table, and creates that single table the first
 * time the file is made. VRProvider gets it through getInstance and runs every read and write
 * itself.
 */
package com.melsavio.voicerecorder.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VoiceRecordDB extends SQLiteOpenHelper {

    private static final String DB_NAME = "melsavio_vr_data";
    private static final int DB_VERSION = 2;
    private static VoiceRecordDB sInstance = null;

    private static final String sVoiceRecordTableName = "melsavio_vr_table";

    /**
     * Synchronized lazy singleton, so every caller shares one helper and one open database; the
     * context of the first caller is the one kept.
     */
    public static synchronized VoiceRecordDB getInstance(Context context){
        if (sInstance == null) {
            sInstance = new VoiceRecordDB(context);
        }
        return sInstance;
    }

    public VoiceRecordDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        //create table
        createDBTable(db,createFlowTableSql(),sVoiceRecordTableName);
    }

    private void createDBTable(SQLiteDatabase db, String sql, String tableName) {
        db.execSQL(sql);
    }

    /**
     * Column names match those VRProvider binds; numeric columns default to 0 when a value is left
     * out.
     */
    private String createFlowTableSql() {
        return "CREATE TABLE IF NOT EXISTS melsavio_vr_table (id INTEGER DEFAULT 0,filepath TEXT,displayname TEXT," +
                "starttime INTEGER DEFAULT 0,length INTEGER DEFAULT 0,extra TEXT)";
    }




    /**
     * With an empty upgrade, a database from an earlier version keeps its table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


}
