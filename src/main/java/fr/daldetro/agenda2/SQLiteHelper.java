/*
 * Opens an app-private SQLite file on first use and applies a simple versioning scheme. Subclasses
 * supply onCreate and onUpgrade, which work on the protected db field that open assigns before
 * calling them. getWritableDatabase opens lazily and then keeps returning the same cached handle.
 */
package fr.daldetro.agenda2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

public abstract class SQLiteHelper {
    protected SQLiteDatabase db;
    private Context mCtx;
    private String mDatabaseName;
    private int mVersion;

    public abstract void onCreate();

    public abstract void onUpgrade();

    public SQLiteHelper(Context ctx, String databaseName, int version) {
        this.mCtx = ctx;
        this.mDatabaseName = databaseName;
        this.mVersion = version;
    }

    public void open() {
        File dbFile = this.mCtx.getDatabasePath(this.mDatabaseName);
        if (dbFile.exists()) {
            Log.i("SQLiteHelper", "Opening database at " + dbFile);
            this.db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            int currentVersion = this.db.getVersion();
            // Only a higher requested version triggers onUpgrade; an equal or older one opens the
            // file as it is.
            if (this.mVersion > currentVersion) {
                onUpgrade();
                this.db.setVersion(this.mVersion);
                return;
            }
            return;
        }
        Log.i("SQLiteHelper", "Creating database at " + dbFile);
        try {
            this.db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            onCreate();
            this.db.setVersion(this.mVersion);
        } catch (Exception e) {
            Log.e("SQLiteHelper", "Error creating database at " + dbFile + e.toString());
        }
    }

    public void close() {
        this.db.close();
    }

    public SQLiteDatabase getWritableDatabase() {
        if (this.db == null) {
            open();
        }
        return this.db;
    }
}
