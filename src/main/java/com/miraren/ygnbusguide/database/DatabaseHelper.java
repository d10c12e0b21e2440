package com.miraren.ygnbusguide.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the app's database. The bundled data is a SQL script in the assets, run once by
 * {@link #createDataBase()} when no database exists yet.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "ygnbusguide.db";
    private static final String DB_SCRIPT = "ygnbusguide.sql";
    private static final int DB_VERSION = 1;

    private final Context mContext;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    /**
     * Creates the bundled database the first time; an existing database, with any downloaded
     * update in it, is left alone.
     */
    public void createDataBase() throws IOException {
        // This check must run before getWritableDatabase, which creates the file. After that, the
        // script would never run on a later start.
        if (mContext.getDatabasePath(DB_NAME).exists()) {
            return;
        }
        String script = readScript();
        SQLiteDatabase db = getWritableDatabase();
        // One transaction, so the script's statements are kept together or rolled back together.
        db.beginTransaction();
        try {
            // This splits only at a semicolon that ends a line, so a semicolon inside a line, e.g.
            // in a string literal, stays in its statement.
            for (String statement : script.split(";\\s*\n")) {
                // Blank pieces, such as the one after the final separator, are skipped.
                if (statement.trim().length() > 0) {
                    db.execSQL(statement);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    private String readScript() throws IOException {
        InputStream in = mContext.getAssets().open(DB_SCRIPT);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at end of stream. It returns 0 only for an empty buffer, which this
            // one never is.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables come from the bundled script in createDataBase.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
