/*
 * Records which event ids the user has selected, in a separate SQLite database whose user_event
 * table holds each id with the epoch-millisecond time it was last written. The nested OpenHelper
 * defines the schema, and the constructor opens the database and precompiles the statements that
 * insert and update reuse under synchronization. Callers add and remove ids, while exists and
 * select read them back. close releases the statements, the database and the helper and nulls
 * their fields, so the instance is unusable afterwards.
 */
package fr.daldetro.agenda2;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SQLiteUserDataHelper {
    private static final String DATABASE_NAME = "userData";
    private static final int DATABASE_VERSION = 1;
    private static final String FLD_ID = "_id";
    private static final String FLD_UPDATED = "updated";
    private static final String INSERT = "INSERT OR REPLACE INTO user_event(_id,updated) VALUES (?, ?)";
    private static final String TABLE_NAME = "user_event";
    private static final String UPDATE = "UPDATE user_event SET updated = ? WHERE _id = ?";
    private Context context;
    private SQLiteHelper dbHelper;
    private SQLiteDatabase db;
    private SQLiteStatement insertStmt;
    private SQLiteStatement updateStmt;

    private static class OpenHelper extends SQLiteHelper {
        public OpenHelper(Context context) {
            super(context, SQLiteUserDataHelper.DATABASE_NAME, SQLiteUserDataHelper.DATABASE_VERSION);
        }

        @Override
        public void onCreate() {
            this.db.execSQL("CREATE TABLE user_event (_id TEXT PRIMARY KEY, updated INTEGER)");
            this.db.execSQL("CREATE UNIQUE INDEX user_event_idx ON user_event(_id)");
        }

        @Override
        public void onUpgrade() {
            Log.w("Example", "Upgrading database, this will drop tables and recreate.");
            this.db.execSQL("DROP INDEX IF EXISTS user_event_idx");
            this.db.execSQL("DROP TABLE IF EXISTS user_event");
            // Any upgrade discards all stored selections.
            onCreate();
        }
    }

    public SQLiteUserDataHelper(Context context) {
        this.context = context;
        this.dbHelper = new OpenHelper(this.context);
        this.db = this.dbHelper.getWritableDatabase();
        this.insertStmt = this.db.compileStatement(INSERT);
        this.updateStmt = this.db.compileStatement(UPDATE);
    }

    public void close() {
        this.insertStmt.close();
        this.updateStmt.close();
        this.db.close();
        this.db = null;
        this.dbHelper.close();
        this.dbHelper = null;
        this.context = null;
        this.insertStmt = null;
        this.updateStmt = null;
    }

    /**
     * Builds a literal condition: a non-null key is quoted and escaped by sqlEscapeString, while a
     * null key gives "_id=null", which SQL never treats as true, so exists returns false.
     */
    public boolean exists(String key) {
        List<String> eventIds = select(FLD_ID + "=" + (key == null ? "null" : DatabaseUtils.sqlEscapeString(key)), null);
        return !eventIds.isEmpty();
    }

    /**
     * INSERT OR REPLACE overwrites an id already present with a fresh timestamp instead of failing
     * on the primary key.
     */
    public synchronized long insert(String idEvent) {
        this.insertStmt.bindString(1, idEvent);
        this.insertStmt.bindLong(2, new Date().getTime());
        return this.insertStmt.executeInsert();
    }

    /**
     * An id with no row leaves the table unchanged.
     */
    public synchronized void update(String idEvent) {
        this.updateStmt.bindLong(1, new Date().getTime());
        this.updateStmt.bindString(2, idEvent);
        this.updateStmt.execute();
    }

    public synchronized void deleteAll() {
        this.db.delete(TABLE_NAME, null, null);
    }

    public synchronized void delete(String idEvent) {
        // A null id matches no row
        if (idEvent == null) {
            return;
        }
        this.db.delete(TABLE_NAME, FLD_ID + "=?", new String[]{idEvent});
    }

    public List<String> selectAll() {
        return select(null, null);
    }

    /**
     * Reads only the _id column; where and order are raw SQL fragments, and null for both lists
     * every stored id.
     */
    public List<String> select(String where, String order) {
        List<String> eventIds = new ArrayList<>();
        Cursor cursor = this.db.query(TABLE_NAME, new String[]{FLD_ID}, where, null, null, null, order);
        if (cursor.moveToFirst()) {
            do {
                String idEvent = cursor.getString(0);
                eventIds.add(idEvent);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return eventIds;
    }
}
