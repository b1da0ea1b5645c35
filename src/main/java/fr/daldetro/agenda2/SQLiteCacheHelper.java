/*
 * Keeps a key-to-blob cache with a last-updated timestamp in its own SQLite database, whose cache
 * table and unique key index the nested OpenHelper creates. The constructor opens the database and
 * precompiles the insert and touch statements, so the other methods rely on it having run and on
 * close not having been called yet. Timestamps are stored as DATE_FORMAT text, written by insert
 * and touch and parsed back into Date by select.
 */
package fr.daldetro.agenda2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SQLiteCacheHelper {
    private static final String DATABASE_NAME = "agendaCache";
    private static final int DATABASE_VERSION = 1;
    /**
     * Zero-padded, 24-hour fields make this text sort in time order, so select with order
     * "updated" returns rows chronologically.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String INSERT = "insert into cache(key,value,updated) values (?, ?, ?)";
    private static final String TABLE_NAME = "cache";
    private static final String TOUCH = "update cache SET updated=? WHERE key=?";
    private Context context;
    private SQLiteHelper dbHelper;
    private SQLiteDatabase db;
    private SQLiteStatement insertStmt;
    private SQLiteStatement touchStmt;

    private static class OpenHelper extends SQLiteHelper {
        public OpenHelper(Context context) {
            super(context, SQLiteCacheHelper.DATABASE_NAME, SQLiteCacheHelper.DATABASE_VERSION);
        }

        @Override
        public void onCreate() {
            this.db.execSQL("CREATE TABLE cache (_id INTEGER PRIMARY KEY, key TEXT, value BLOB, updated TEXT)");
            this.db.execSQL("CREATE UNIQUE INDEX cache_idx ON cache(key)");
        }

        @Override
        public void onUpgrade() {
            Log.w("Example", "Upgrading database, this will drop tables and recreate.");
            this.db.execSQL("DROP INDEX IF EXISTS cache_idx");
            this.db.execSQL("DROP TABLE IF EXISTS cache");
            // Any upgrade therefore discards every cached row and leaves an empty table.
            onCreate();
        }
    }

    public SQLiteCacheHelper(Context context) {
        this.context = context;
        this.dbHelper = new OpenHelper(this.context);
        this.db = this.dbHelper.getWritableDatabase();
        this.insertStmt = this.db.compileStatement(INSERT);
        this.touchStmt = this.db.compileStatement(TOUCH);
    }

    public void close() {
        this.db.close();
        this.db = null;
        this.dbHelper.close();
        this.dbHelper = null;
        this.context = null;
        this.insertStmt = null;
        this.touchStmt = null;
    }

    /**
     * Synchronized because the precompiled statement is shared, and concurrent calls would mix
     * their bindings. A key already present violates cache_idx, so existing keys go through
     * replace.
     */
    public synchronized long insert(Cache cache) {
        this.insertStmt.bindString(1, cache.getKey());
        this.insertStmt.bindBlob(2, cache.getValue());
        // A new formatter each call, since SimpleDateFormat holds mutable state and is not safe to
        // share across threads.
        this.insertStmt.bindString(3, new SimpleDateFormat(DATE_FORMAT).format(cache.getUpdated()));
        return this.insertStmt.executeInsert();
    }

    /**
     * Deleting the key's row first lets the following insert pass the unique index on key.
     */
    public synchronized long replace(Cache cache) {
        this.db.delete(TABLE_NAME, "key=?", new String[]{cache.getKey()});
        return insert(cache);
    }

    /**
     * An absent key updates no row.
     */
    public synchronized void touch(String key) {
        this.touchStmt.bindString(1, new SimpleDateFormat(DATE_FORMAT).format(new Date()));
        this.touchStmt.bindString(2, key);
        this.touchStmt.execute();
    }

    public synchronized void deleteAll() {
        delete(null);
    }

    /**
     * where is a raw SQL condition with no arguments; null deletes every row, which deleteAll
     * relies on.
     */
    public synchronized void delete(String where) {
        this.db.delete(TABLE_NAME, where, null);
    }

    public List<Cache> selectAll() {
        return select(null, null);
    }

    /**
     * where and order go to query unchanged; null for both returns every row in the table's
     * default order.
     */
    public List<Cache> select(String where, String order) {
        List<Cache> caches = new ArrayList<>();
        Cursor cursor = this.db.query(TABLE_NAME, new String[]{"key", "value", "updated"}, where, null, null, null, order);
        if (cursor.moveToFirst()) {
            do {
                String key = cursor.getString(0);
                byte[] value = cursor.getBlob(1);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
                Date date = null;
                try {
                    date = simpleDateFormat.parse(cursor.getString(2));
                } catch (ParseException e) {
                }
                // An unparsable timestamp becomes the current time, so the entry is kept rather
                // than dropped.
                if (date == null) {
                    date = new Date();
                }
                caches.add(new Cache(key, value, date));
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return caches;
    }
}
