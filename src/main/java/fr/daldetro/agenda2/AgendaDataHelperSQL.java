/*
 * Stores the agenda's events, places, organisers, categories and audiences in a local SQLite file
 * and reads them back as model objects through the AgendaDataHelper interface. Table layouts are
 * declared as parallel arrays of column names and SQL types; the same arrays produce the CREATE
 * TABLE statements, the precompiled INSERT statements and the cursor column order that the init*
 * methods read by index. Writers bind the model fields into the reusable statements, and
 * insertEvenement also writes the event's date and front-page rows. Readers build selections, run
 * them through mDb.query, and share static per-type caches keyed by id.
 */
package fr.daldetro.agenda2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import fr.daldetro.agenda.model.AgendaAdresse;
import fr.daldetro.agenda.model.AgendaDataHelper;
import fr.daldetro.agenda.model.AgendaDate;
import fr.daldetro.agenda.model.AgendaEvenement;
import fr.daldetro.agenda.model.AgendaLieu;
import fr.daldetro.agenda.model.AgendaOrganisateur;
import fr.daldetro.agenda.model.AgendaPhoto;
import fr.daldetro.agenda.model.AgendaPublic;
import fr.daldetro.agenda.model.AgendaType;
import fr.daldetro.agenda.model.AgendaUne;
import fr.daldetro.agenda.model.EvenementFilter;
import fr.daldetro.agenda.model.MultiLangString;
import fr.daldetro.agenda.model.Paragraphe;
import fr.daldetro.agenda.model.TimeInterval;
import fr.daldetro.agenda.model.TypeFilter;
import fr.daldetro.utils.SoftHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance holds one open writable database and seven compiled insert statements, and close()
 * releases all of them. The caches are static, so every instance sees the same cached objects.
 */
public class AgendaDataHelperSQL implements AgendaDataHelper {

    private static final Logger LOG = LoggerFactory.getLogger("AgendaDataHelperSQL");

    // database
    private static final String DATABASE_NAME = "agenda.sqlite";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file, and any change
     * runs onUpgrade, which drops every table and recreates it empty.
     */
    private static final int DATABASE_VERSION = 8;
    
    // tables
    private static final String EVT_TABLE_NAME = "evenement";
    private static final String LIEU_TABLE_NAME = "lieu";
    private static final String ORGA_TABLE_NAME = "organisateur";
    private static final String TYPE_TABLE_NAME = "categorie";
    private static final String PUBLIC_TABLE_NAME = "public";
    private static final String EVTDATE_TABLE_NAME = "evt_date";
    private static final String EVTUNE_TABLE_NAME = "evt_une";
    /**
     * Full-text search table, created as an FTS3 virtual table in onCreate and emptied by
     * deleteAll.
     */
    private static final String FTSEARCH_TABLE_NAME = "ftsearch";
    
    // base fields
    private static final String FLD_ID = "id";
    private static final String FLD_TITRE = "titre";
    private static final String FLD_RESUME = "resume";
    private static final String FLD_NOM = "nom";

    // FK
    private static final String FLD_ID_PERE = "id_pere";
    private static final String FLD_ID_LIEU = "id_lieu";
    private static final String FLD_ID_ORGA = "id_orga";
    private static final String FLD_ID_TYPE = "id_type";
    private static final String FLD_ID_PUBLIC = "id_public";

    // date
    private static final String FLD_DATE_DEBUT = "date_debut";
    private static final String FLD_DATE_FIN = "date_fin";
    private static final String FLD_DATE_INFO = "date_info";
    private static final String FLD_DATE = "date";
    private static final String FLD_HEURE = "heure";

    // lieu
    private static final String FLD_LATITUDE = "latitude";
    private static final String FLD_LONGITUDE = "longitude";

    // misc.
    private static final String FLD_RESERVATIONS = "reservations";
    private static final String FLD_TARIFS = "tarifs";
    private static final String FLD_ENTREE_LIBRE = "entree_libre";
    private static final String FLD_ACCES_HANDICAPES = "acces_handicapes";

    private static final String FLD_HTML = "html";

    // photo
    private static final String FLD_PHOTO_URL = "photo_url";
    private static final String FLD_PHOTO_LEGENDE = "photo_legende";
    private static final String FLD_PHOTO_COPYRIGHT = "photo_copyright";

    // multilangue
    private static final String FLD_LIBELLE = "libelle";

    // mise en une
    private static final String FLD_ID_EVT = "id_evt";
    private static final String FLD_UNE_DEBUT = "une_debut";
    private static final String FLD_UNE_FIN = "une_fin";
    private static final String FLD_PRIORITE = "priorite";
    
    // détail
    private static final String FLD_TEXTE = "texte";
    private static final String FLD_AFFICHAGE = "affichage";

    /**
     * FROM clause used for front-page queries. Placeholder {1} is replaced by the end of the
     * requested interval and {2} by its start, so a row joins when une_debut <= end and une_fin >=
     * start, meaning its front-page period overlaps the interval. With start=100 and end=200, a
     * row spanning 150..300 joins, while one spanning 10..90 does not.
     */
    private static final String EVT_UNE_TABLE_NAME = EVT_TABLE_NAME
            + " INNER JOIN " + EVTUNE_TABLE_NAME
            + " ON ("
            + EVT_TABLE_NAME + "." + FLD_ID + " = " + EVTUNE_TABLE_NAME + "." + FLD_ID_EVT
            + " AND " + FLD_UNE_DEBUT + " <= {1}"
            + " AND " + FLD_UNE_FIN + " >= {2}"
            + ")";
    
    // data types
    private static final String TEXT = "TEXT";
    private static final String INTEGER = "INTEGER";
    private static final String TEXT_PRIMARY_KEY = "TEXT PRIMARY KEY";

    // cache de la base
    private static final Map<String, AgendaEvenement> EVT_CACHE = Collections.synchronizedMap(new SoftHashMap<String, AgendaEvenement>());
    /**
     * Like EVT_CACHE above, each map is wrapped by Collections.synchronizedMap, so single get and
     * put calls are synchronized, but a get followed by a put is not atomic. The get* methods fill
     * them on a miss, and queryEvenements also fills EVT_CACHE.
     */
    private static final Map<String, AgendaLieu> LIEU_CACHE = Collections.synchronizedMap(new SoftHashMap<String, AgendaLieu>());
    private static final Map<String, AgendaOrganisateur> ORGA_CACHE = Collections.synchronizedMap(new SoftHashMap<String, AgendaOrganisateur>());
    private static final Map<String, AgendaType> TYPE_CACHE = Collections.synchronizedMap(new SoftHashMap<String, AgendaType>());
    private static final Map<String, AgendaPublic> PUBLIC_CACHE = Collections.synchronizedMap(new SoftHashMap<String, AgendaPublic>());

    /**
     * The order here matters in three places: generateCreateTable pairs each name with
     * EVT_COLUMNS_TYPE by index, EVT_INSERT numbers its placeholders in this order, and
     * initEvenement reads cursor columns 0 to 17 by position.
     */
    private static final String[] EVT_COLUMNS = new String[]{
            FLD_ID,
            FLD_TITRE,
            FLD_RESUME,
            FLD_ID_PERE,
            FLD_ID_LIEU,
            FLD_ID_ORGA,
            FLD_ID_TYPE,
            FLD_ID_PUBLIC,
            FLD_DATE_DEBUT,
            FLD_DATE_FIN,
            FLD_DATE_INFO,
            FLD_RESERVATIONS,
            FLD_TARIFS,
            FLD_ENTREE_LIBRE,
            FLD_PHOTO_URL,
            FLD_PHOTO_LEGENDE,
            FLD_PHOTO_COPYRIGHT,
            FLD_HTML
    };
    
    /**
     * Must match EVT_COLUMNS in length and order. The two date columns are INTEGER because they
     * hold Date.getTime() milliseconds, and entree_libre is INTEGER because it holds 1 or 0.
     */
    private static final String[] EVT_COLUMNS_TYPE = new String[]{
            TEXT_PRIMARY_KEY,
            TEXT,
            TEXT,
            TEXT,
            TEXT,
            TEXT,
            TEXT,
            TEXT,
            INTEGER,
            INTEGER,
            TEXT,
            TEXT,
            TEXT,
            INTEGER,
            TEXT,
            TEXT,
            TEXT,
            TEXT
    };

    /**
     * initLieu reads these by position: id, nom, accessibility flag, then latitude and longitude
     * at 3 and 4.
     */
    private static final String[] LIEU_COLUMNS = new String[]{
            FLD_ID,
            FLD_NOM,
            FLD_ACCES_HANDICAPES,
            FLD_LATITUDE,
            FLD_LONGITUDE
    };
    
    private static final String[] LIEU_COLUMNS_TYPE = new String[]{
            TEXT_PRIMARY_KEY,
            TEXT,
            INTEGER,
            TEXT,
            TEXT
    };

    private static final String[] ORGA_COLUMNS = new String[]{
            FLD_ID,
            FLD_NOM
    };
    
    private static final String[] ORGA_COLUMNS_TYPE = new String[]{
            TEXT_PRIMARY_KEY,
            TEXT
    };

    private static final String[] TYPE_COLUMNS = new String[]{
            FLD_ID,
            FLD_LIBELLE
    };
    
    private static final String[] TYPE_COLUMNS_TYPE = new String[]{
            TEXT_PRIMARY_KEY,
            TEXT
    };

    private static final String[] PUBLIC_COLUMNS = new String[]{
            FLD_ID,
            FLD_LIBELLE
    };
    
    private static final String[] PUBLIC_COLUMNS_TYPE = new String[]{
            TEXT_PRIMARY_KEY,
            TEXT
    };

    /**
     * One row per occurrence of an event. id_evt links the row to evenement.id, and date holds
     * milliseconds, which the date-range subquery in getEvenements compares against the interval
     * bounds.
     */
    private static final String[] EVTDATE_COLUMNS = new String[]{
            FLD_ID_EVT,
            FLD_DATE,
            FLD_HEURE,
            FLD_AFFICHAGE
    };
    
    private static final String[] EVTDATE_COLUMNS_TYPE = new String[]{
            TEXT,
            INTEGER,
            TEXT,
            INTEGER
    };

    /**
     * One row per front-page period of an event, with start and end in milliseconds and a
     * priority. An event may have several rows.
     */
    private static final String[] EVTUNE_COLUMNS = new String[]{
            FLD_ID_EVT,
            FLD_UNE_DEBUT,
            FLD_UNE_FIN,
            FLD_PRIORITE
    };
    
    private static final String[] EVTUNE_COLUMNS_TYPE = new String[]{
            TEXT,
            INTEGER,
            INTEGER,
            INTEGER
    };

    /**
     * Same first eighteen columns as EVT_COLUMNS, so initEvenement can read front-page rows
     * unchanged. The extra MIN(priorite) aggregate at index 18 is ignored by initEvenement and
     * only reduces each grouped event to a single row.
     */
    private static final String[] EVT_UNE_COLUMNS = new String[]{
             FLD_ID,
             FLD_TITRE,
             FLD_RESUME,
             FLD_ID_PERE,
             FLD_ID_LIEU,
             FLD_ID_ORGA,
             FLD_ID_TYPE,
             FLD_ID_PUBLIC,
             FLD_DATE_DEBUT,
             FLD_DATE_FIN,
             FLD_DATE_INFO,
             FLD_RESERVATIONS,
             FLD_TARIFS,
             FLD_ENTREE_LIBRE,
             FLD_PHOTO_URL,
             FLD_PHOTO_LEGENDE,
             FLD_PHOTO_COPYRIGHT,
             FLD_HTML,
             "MIN(" + FLD_PRIORITE + ")"
     };
    
    /**
     * Grouping by id collapses the several front-page rows one event may have into one result row.
     */
    private static final String[] EVT_UNE_GROUPBY = new String[]{
            FLD_ID
    };

    // statements SQL / insertion
    private static final String EVT_INSERT = "insert into "
            + EVT_TABLE_NAME + " ("
            + TextUtils.join(",", EVT_COLUMNS) + ") values ("
            + generateInterrogations(EVT_COLUMNS.length)
            + ")";
    
    /**
     * Each insert string, like EVT_INSERT above, lists the columns joined by commas and one ? per
     * column. For the two-column organiser table this gives "insert into organisateur (id,nom)
     * values (?,?)".
     */
    private static final String LIEU_INSERT = "insert into "
            + LIEU_TABLE_NAME + " ("
            + TextUtils.join(",", LIEU_COLUMNS) + ") values ("
            + generateInterrogations(LIEU_COLUMNS.length)
            + ")";

    private static final String ORGA_INSERT = "insert into "
            + ORGA_TABLE_NAME + " ("
            + TextUtils.join(",", ORGA_COLUMNS) + ") values ("
            + generateInterrogations(ORGA_COLUMNS.length)
            + ")";

    private static final String TYPE_INSERT = "insert into "
            + TYPE_TABLE_NAME + " ("
            + TextUtils.join(",", TYPE_COLUMNS) + ") values ("
            + generateInterrogations(TYPE_COLUMNS.length)
            + ")";

    private static final String PUBLIC_INSERT = "insert into "
            + PUBLIC_TABLE_NAME + " ("
            + TextUtils.join(",", PUBLIC_COLUMNS) + ") values ("
            + generateInterrogations(PUBLIC_COLUMNS.length)
            + ")";

    private static final String EVTDATE_INSERT = "insert into "
            + EVTDATE_TABLE_NAME + " ("
            + TextUtils.join(",", EVTDATE_COLUMNS) + ") values ("
            + generateInterrogations(EVTDATE_COLUMNS.length)
            + ")";
    
    private static final String EVTUNE_INSERT = "insert into "
            + EVTUNE_TABLE_NAME + " ("
            + TextUtils.join(",", EVTUNE_COLUMNS) + ") values ("
            + generateInterrogations(EVTUNE_COLUMNS.length)
            + ")";
    
    /**
     * Creates the schema on first open and rebuilds it from scratch whenever DATABASE_VERSION
     * differs from the stored version.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every table here has a TEXT or INTEGER primary key only where its type array says
            // TEXT PRIMARY KEY. The date and front-page tables have none, so they accept several
            // rows per event.
            db.execSQL(generateCreateTable(EVT_TABLE_NAME, EVT_COLUMNS, EVT_COLUMNS_TYPE));
            db.execSQL(generateCreateTable(LIEU_TABLE_NAME, LIEU_COLUMNS, LIEU_COLUMNS_TYPE));
            db.execSQL(generateCreateTable(ORGA_TABLE_NAME, ORGA_COLUMNS, ORGA_COLUMNS_TYPE));
            db.execSQL(generateCreateTable(TYPE_TABLE_NAME, TYPE_COLUMNS, TYPE_COLUMNS_TYPE));
            db.execSQL(generateCreateTable(PUBLIC_TABLE_NAME, PUBLIC_COLUMNS, PUBLIC_COLUMNS_TYPE));
            db.execSQL(generateCreateTable(EVTDATE_TABLE_NAME, EVTDATE_COLUMNS, EVTDATE_COLUMNS_TYPE));
            db.execSQL(generateCreateTable(EVTUNE_TABLE_NAME, EVTUNE_COLUMNS, EVTUNE_COLUMNS_TYPE));
            
            // search
            db.execSQL("CREATE VIRTUAL TABLE ftsearch USING FTS3(id TEXT PRIMARY KEY, texte TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("Agenda", "Upgrading database, this will drop tables and recreate.");
            // The tables are dropped rather than migrated, so all stored agenda data is lost on a
            // version change and has to be reloaded.
            db.execSQL("DROP TABLE IF EXISTS " + EVT_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + LIEU_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ORGA_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + TYPE_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + PUBLIC_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + EVTDATE_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + EVTUNE_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + FTSEARCH_TABLE_NAME);
            
            // Recreating through onCreate keeps the upgraded schema identical to that of a fresh
            // install.
            onCreate(db);
        }
    }

    private Context mContext;
    private SQLiteDatabase mDb;
    /**
     * Compiled once in the constructor and reused for every insert. SQLiteStatement keeps its
     * bindings between executions, so each insert method rebinds every index to avoid carrying a
     * value over from the previous row.
     */
    private SQLiteStatement mInsertEvtStmt;
    private SQLiteStatement mInsertLieuStmt;
    private SQLiteStatement mInsertOrgaStmt;
    private SQLiteStatement mInsertTypeStmt;
    private SQLiteStatement mInsertPublicStmt;
    private SQLiteStatement mInsertEvtDateStmt;
    private SQLiteStatement mInsertEvtUneStmt;

    /**
     * getWritableDatabase opens or creates the file and runs onCreate or onUpgrade if needed, so
     * the tables exist before the statements below are compiled against them.
     */
    public AgendaDataHelperSQL(Context ctx) {
        mContext = ctx;
        mDb = new OpenHelper(mContext).getWritableDatabase();
        mInsertEvtStmt = mDb.compileStatement(EVT_INSERT);
        mInsertLieuStmt = mDb.compileStatement(LIEU_INSERT);
        mInsertOrgaStmt = mDb.compileStatement(ORGA_INSERT);
        mInsertTypeStmt = mDb.compileStatement(TYPE_INSERT);
        mInsertPublicStmt = mDb.compileStatement(PUBLIC_INSERT);
        mInsertEvtDateStmt = mDb.compileStatement(EVTDATE_INSERT);
        mInsertEvtUneStmt = mDb.compileStatement(EVTUNE_INSERT);
    }

    /**
     * Closes the statements before the database that compiled them. Because mDb is nulled, any
     * later call on this instance fails with a NullPointerException.
     */
    public void close() {
        mInsertEvtStmt.close();
        mInsertLieuStmt.close();
        mInsertOrgaStmt.close();
        mInsertTypeStmt.close();
        mInsertPublicStmt.close();
        mInsertEvtDateStmt.close();
        mInsertEvtUneStmt.close();
        mDb.close();
        mDb = null;
    }

    @Override
    public void beginTransaction() {
        // Callers batching inserts call this, then setTransactionSuccessful, then endTransaction.
        // SQLiteDatabase commits at endTransaction only if it was marked successful in between,
        // and otherwise rolls back.
        mDb.beginTransaction();
    }

    @Override
    public void endTransaction() {
        mDb.endTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    @Override
    public AgendaEvenement getEvenement(String id) {
        // A cache hit returns the shared object without a query. A miss queries by primary key and
        // caches the first row. An unknown id leaves the cache untouched and returns null.
        AgendaEvenement evt = EVT_CACHE.get(id);
        if (evt == null) {
            // queryEvenements also puts the row into EVT_CACHE, so the put below stores the same
            // object under the same key.
            List<AgendaEvenement> evts = queryEvenements(EVT_TABLE_NAME,
                    EVT_COLUMNS, FLD_ID + " = ?", new String[] {id}, null, null);
            if (!evts.isEmpty()) {
                evt = evts.get(0);
                EVT_CACHE.put(id, evt);
            }
        }
        return evt;
    }

    @Override
    public AgendaLieu getLieu(String id) {
        AgendaLieu lieu = LIEU_CACHE.get(id);
        if (lieu == null) {
            List<AgendaLieu> lieux = queryLieux(FLD_ID + " = ?", new String[] {id}, null);
            if (!lieux.isEmpty()) {
                lieu = lieux.get(0);
                LIEU_CACHE.put(id, lieu);
            }
        }
        return lieu;
    }

    @Override
    public AgendaOrganisateur getOrganisateur(String id) {
        AgendaOrganisateur orga = ORGA_CACHE.get(id);
        if (orga == null) {
            List<AgendaOrganisateur> orgas = queryOrganisateurs(FLD_ID + " = ?", new String[] {id}, null);
            if (!orgas.isEmpty()) {
                orga = orgas.get(0);
                ORGA_CACHE.put(id, orga);
            }
        }
        return orga;
    }

    @Override
    public AgendaPublic getPublic(String id) {
        AgendaPublic apublic = PUBLIC_CACHE.get(id);
        if (apublic == null) {
            List<AgendaPublic> publics = queryPublics(FLD_ID + " = ?", new String[] {id}, null);
            if (!publics.isEmpty()) {
                apublic = publics.get(0);
                PUBLIC_CACHE.put(id, apublic);
            }
        }
        return apublic;
    }

    @Override
    public List<AgendaType> getTypes() {
        // All categories, without ordering.
        List<AgendaType> types = queryTypes(null, null, null);
        return types;
    }

    @Override
    public List<AgendaType> getTypes(TypeFilter filter) {
        return queryTypes(null, null, null);
    }

    @Override
    public AgendaType getType(String id) {
        // Same cache-then-query pattern as getEvenement, keyed by the string id.
        AgendaType type = TYPE_CACHE.get(id);
        if (type == null) {
            List<AgendaType> types = queryTypes(FLD_ID + " = ?", new String[] {id}, null);
            if (!types.isEmpty()) {
                type = types.get(0);
                TYPE_CACHE.put(id, type);
            }
        }
        return type;
    }

    @Override
    public List<AgendaEvenement> getEvenements() {
        // Every event sorted by title. This call also fills EVT_CACHE for any event not yet
        // cached.
        return queryEvenements(EVT_TABLE_NAME,
                            EVT_COLUMNS, null, null, null, FLD_TITRE + " asc");
    }

    @Override
    public List<AgendaEvenement> getEvenements(EvenementFilter filters) {
        // LET'S BUILD THE WHERE CLAUSE AND IT'S MATCHING PARAMETERS
        List<String> params = new ArrayList<>();
        // The conditions are accumulated in WHERE, and each ? gets its value appended to params in
        // the same order, because positional binding pairs them by position. Every block prefixes
        // " AND " only when something is already present, so the first condition has no leading
        // AND.
        StringBuilder WHERE = new StringBuilder();
        String[] COLUMNS = EVT_COLUMNS;
        String TABLE_NAME = EVT_TABLE_NAME;
        String[] GROUPBY = null;
        String ORDERBY = null;

        // An empty ids array is treated like null, which avoids generating "IN ()". Three ids give
        // "id IN (?,?,?)" with three params.
        if (filters.ids != null && filters.ids.length > 0) {
            if (WHERE.length() > 0) {
                WHERE.append(" AND ");
            }
            WHERE.append(FLD_ID).append(" IN (")
                    .append(generateInterrogations(filters.ids.length)).append(")");
            for (int i=0; i<filters.ids.length; i++) {
                params.add(String.valueOf(filters.ids[i]));
            }
        }

        if (filters.keyword != null) {
            if (WHERE.length() > 0) {
                WHERE.append(" AND ");
            }
            WHERE.append(FLD_TITRE).append(" LIKE ?");
            // The keyword is wrapped in % so the title matches when it contains the keyword
            // anywhere. Characters such as % or _ inside the keyword keep their LIKE meaning.
            params.add("%" + filters.keyword + "%");
        }

        if (filters.pkPere != null) {
            if (WHERE.length() > 0) {
                WHERE.append(" AND ");
            }
            WHERE.append(FLD_ID_PERE).append(" = ?");
            params.add(filters.pkPere.toString());
        }

        if (filters.idLieu != null) {
            if (WHERE.length() > 0) {
                WHERE.append(" AND ");
            }
            WHERE.append(FLD_ID_LIEU).append(" = ?");
            params.add(filters.idLieu);
        }

        if (filters.idOrganisateur != null) {
            if (WHERE.length() > 0) {
                WHERE.append(" AND ");
            }
            WHERE.append(FLD_ID_ORGA).append(" = ?");
            params.add(filters.idOrganisateur);
        }

        // categories
        if (filters.idTypes != null && filters.idTypes.length > 0) {
            if (WHERE.length() > 0) {
                WHERE.append(" AND ");
            }
            WHERE.append(FLD_ID_TYPE).append(" IN (")
                    .append(generateInterrogations(filters.idTypes.length)).append(")");
            for (int i=0; i<filters.idTypes.length; i++) {
                params.add(String.valueOf(filters.idTypes[i]));
            }
        }

        // public
        if (filters.idPublic != null) {
            if (WHERE.length() > 0) {
                WHERE.append(" AND ");
            }
            WHERE.append(FLD_ID_PUBLIC).append(" = ?");
            params.add(filters.idPublic);
        }

        // dates
        if (filters.when == null) {
            // Front-page mode with no interval uses today's interval, so the front page shows what
            // is featured today. Without front-page mode and without an interval, no date
            // restriction is added at all.
            if (filters.une) {
                COLUMNS = EVT_UNE_COLUMNS;
                GROUPBY = EVT_UNE_GROUPBY;
                TimeInterval when = AgendaUtils.getTimeInterval("today");
                // Swapping the table for the join, together with GROUPBY being set, makes
                // queryEvenements send the filter conditions as HAVING instead of WHERE.
                TABLE_NAME = EVT_UNE_TABLE_NAME
                        .replace("{1}", String.valueOf(when.end))
                        .replace("{2}", String.valueOf(when.start));
                ORDERBY = FLD_PRIORITE;
            }
        } else {
            TimeInterval when = filters.when;
            if (filters.une) {
                // replace the period placeholders
                COLUMNS = EVT_UNE_COLUMNS;
                GROUPBY = EVT_UNE_GROUPBY;
                // Same substitution as above, with the caller's interval. For start=1000 and
                // end=2000 the join condition becomes "une_debut <= 2000 AND une_fin >= 1000".
                TABLE_NAME = EVT_UNE_TABLE_NAME
                        .replace("{1}", String.valueOf(when.end))
                        .replace("{2}", String.valueOf(when.start));
                ORDERBY = FLD_PRIORITE;
            } else {
                // Outside front-page mode, an event matches if any of its evt_date rows falls in
                // [start, end): the start is inclusive and the end is exclusive. So with
                // start=1000 and end=2000, a date of 2000 is excluded.
                if (WHERE.length() > 0) {
                    WHERE.append(" AND ");
                }
                // we do a subquery, on evtdate table. With dates.
                WHERE.append(FLD_ID).append(" IN (")
                        .append("SELECT ").append(FLD_ID_EVT)
                        .append(" FROM ").append(EVTDATE_TABLE_NAME)
                        .append(" WHERE ").append(FLD_DATE).append(" >= ?")
                        .append(" AND ").append(FLD_DATE).append(" < ?")
                        .append(")");
                params.add(String.valueOf(when.start));
                params.add(String.valueOf(when.end));
            }
        }

        if (filters.entreeLibre) {
            if (WHERE.length() > 0) {
                WHERE.append(" AND ");
            }
            // The flag is a literal comparison and adds no parameter, so params stays aligned with
            // the placeholders.
            WHERE.append(FLD_ENTREE_LIBRE).append(" = 1");
        }

        if (filters.accesHandicapes) {
            if (WHERE.length() > 0) {
                WHERE.append(" AND ");
            }
            // Accessibility is a property of the place, so events are kept when their id_lieu
            // names a place flagged 1. Events without a place do not match.
            WHERE.append(FLD_ID_LIEU).append(" IN (")
                    .append("SELECT ").append(FLD_ID)
                    .append(" FROM ").append(LIEU_TABLE_NAME)
                    .append(" WHERE ").append(FLD_ACCES_HANDICAPES).append(" = 1")
                    .append(")");
        }

        // special : hard-coded id of the juniors public
        if (filters.publicJuniors) {
            if (WHERE.length() > 0) {
                WHERE.append(" AND ");
            }
            // Literal id, so no parameter is added. If it is combined with idPublic, both
            // equalities must hold.
            WHERE.append(FLD_ID_PUBLIC).append(" = 9");
        }

        LOG.debug(WHERE.toString());

        // The list becomes the selectionArgs array whose order matches the ? marks in WHERE.
        String[] SELECTION = params.toArray(new String[params.size()]);
        return queryEvenements(TABLE_NAME, COLUMNS, WHERE.toString(),
                SELECTION, GROUPBY, ORDERBY);
    }

    private List<AgendaEvenement> queryEvenements(String table,
                                                  String[] columns,
                                                  String SELECTION,
                                                  String[] params,
                                                  String[] GROUPBY,
                                                  String ORDERBY) {
        List<AgendaEvenement> evts = new ArrayList<>();
        String WHERE = null;
        String HAVING = null;
        // With grouping, the selection is applied after aggregation as HAVING. This works here
        // because every filtered column is either the grouped id or constant per event within a
        // group.
        if (GROUPBY == null) {
            WHERE = SELECTION;
        } else {
            HAVING = SELECTION;
        }
        String GROUPBY_S = GROUPBY != null ? TextUtils.join(",", GROUPBY) : null;

        // This string is only logged. The cursor comes from the mDb.query call below, which
        // receives the same table, columns, clauses and ordering.
        String sql =
            SQLiteQueryBuilder.buildQueryString(true, table, columns, WHERE, GROUPBY_S, HAVING, ORDERBY, null);
        LOG.debug(sql + " / " + Arrays.toString(params));

        Cursor cursor = mDb.query(table,
                columns,
                WHERE,
                params,
                GROUPBY_S, HAVING, ORDERBY);

        if (cursor.moveToFirst()) {
            do {
                String idx = cursor.getString(0);
                // An event already in the cache is returned as that shared object instead of being
                // rebuilt from the row, so repeated queries give the same instances and skip
                // initEvenement.
                AgendaEvenement evt = EVT_CACHE.get(idx);
                if (evt == null) {
                    evt = initEvenement(cursor);
                    EVT_CACHE.put(idx, evt);
                }
                evts.add(evt);
            } while (cursor.moveToNext());
        }
        // The cursor is closed in every normal path, including when there are no rows, because
        // moveToFirst returning false only skips the loop.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return evts;
    }

    private AgendaEvenement initEvenement(Cursor cursor) {
        AgendaEvenement evt = new AgendaEvenement();
        // Reads the columns by position, so it depends on the selection starting with EVT_COLUMNS
        // in their declared order.
        evt.setPK(cursor.getInt(0));
        evt.setTitre(cursor.getString(1));

        evt.setResume(cursor.getString(2));

        evt.setIdPere(cursor.getString(3));
        evt.setIdLieu(cursor.getString(4));
        evt.setIdOrganisateur(cursor.getString(5));
        evt.setIdType(cursor.getString(6));
        evt.setIdPublic(cursor.getString(7));

        // insertEvenement binds NULL for a missing date. Here a stored value of 0 is turned back
        // into a null Date.
        long dtd = cursor.getLong(8);
        if (dtd == 0) {
            evt.setDateDebut((Date)null);
        } else {
            evt.setDateDebut(new Date(dtd));
        }
        long dtf = cursor.getLong(9);
        if (dtf == 0) {
            evt.setDateFin((Date)null);
        } else {
            evt.setDateFin(new Date(dtf));
        }

        evt.setInfoDate(cursor.getString(10));
        evt.setLocationsReservations(cursor.getString(11));
        evt.setTarifs(cursor.getString(12));
        // The flag is true only for a stored 1, matching the 1/0 written by insertEvenement.
        evt.setEntreeLibre(cursor.getInt(13) == 1);
        // A photo object is always attached, even when all three photo columns are null.
        AgendaPhoto photo = new AgendaPhoto();
        photo.setUrl(cursor.getString(14));
        photo.setLegende(cursor.getString(15));
        photo.setCopyright(cursor.getString(16));
        evt.setPhoto(photo);
        evt.setHtml(cursor.getString(17));

        return evt;
    }

    @Override
    public List<AgendaLieu> getLieux() {
        return queryLieux(null, null, FLD_NOM + " asc");
    }

    private List<AgendaLieu> queryLieux(String SELECTION, String[] params, String ORDERBY) {
        List<AgendaLieu> lieux = new ArrayList<>();

        // Same cursor pattern as queryEvenements, but without caching: getLieu caches only the
        // first result of its own lookup.
        Cursor cursor = mDb.query(LIEU_TABLE_NAME,
                LIEU_COLUMNS, SELECTION, params, null, null, ORDERBY);
        if (cursor.moveToFirst()) {
            do {
                AgendaLieu lieu = initLieu(cursor);
                lieux.add(lieu);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return lieux;
    }

    private AgendaLieu initLieu(Cursor cursor) {
        AgendaLieu lieu = new AgendaLieu();
        lieu.setId(cursor.getString(0));
        lieu.setNom(cursor.getString(1));
        lieu.setAccesHandicapes(cursor.getInt(2) == 1);

        AgendaAdresse adresse = new AgendaAdresse();
        // Coordinates are written with bindDouble and read back as float.
        adresse.setLatitude(cursor.getFloat(3));
        adresse.setLongitude(cursor.getFloat(4));

        lieu.setAdresse(adresse);

        return lieu;
    }

    @Override
    public List<AgendaOrganisateur> getOrganisateurs() {
        return queryOrganisateurs(null, null, FLD_NOM + " asc");
    }

    private List<AgendaOrganisateur> queryOrganisateurs(String SELECTION, String[] params, String ORDERBY) {
        List<AgendaOrganisateur> orgas = new ArrayList<>();

        Cursor cursor = mDb.query(ORGA_TABLE_NAME,
                ORGA_COLUMNS, SELECTION, params, null, null, ORDERBY);
        if (cursor.moveToFirst()) {
            do {
                AgendaOrganisateur orga = initOrganisateur(cursor);
                orgas.add(orga);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return orgas;
    }

    private AgendaOrganisateur initOrganisateur(Cursor cursor) {
        AgendaOrganisateur orga = new AgendaOrganisateur();
        orga.setId(cursor.getString(0));
        orga.setNom(cursor.getString(1));

        return orga;
    }

    private List<AgendaType> queryTypes(String SELECTION, String[] params, String ORDERBY) {
        List<AgendaType> types = new ArrayList<>();

        Cursor cursor = mDb.query(TYPE_TABLE_NAME,
                TYPE_COLUMNS, SELECTION, params, null, null, ORDERBY);
        if (cursor.moveToFirst()) {
            do {
                AgendaType type = initType(cursor);
                types.add(type);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return types;
    }

    private AgendaType initType(Cursor cursor) {
        AgendaType type = new AgendaType();
        // Category ids are integers, written with bindLong in insertType and read with getInt
        // here.
        type.setId(cursor.getInt(0));

        String libelle = cursor.getString(1);
        List<MultiLangString> libelles = new ArrayList<>();
        // Only one label column exists, so the label list holds a single entry that has a value
        // and no language.
        MultiLangString l = new MultiLangString();
        l.setValue(libelle);
        libelles.add(l);
        type.setLibelles(libelles);

        return type;
    }

    private List<AgendaPublic> queryPublics(String SELECTION, String[] params, String ORDERBY) {
        List<AgendaPublic> publics = new ArrayList<>();

        Cursor cursor = mDb.query(PUBLIC_TABLE_NAME,
                PUBLIC_COLUMNS, SELECTION, params, null, null, ORDERBY);
        if (cursor.moveToFirst()) {
            do {
                AgendaPublic apublic = initPublic(cursor);
                publics.add(apublic);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return publics;
    }

    private AgendaPublic initPublic(Cursor cursor) {
        AgendaPublic apublic = new AgendaPublic();
        // Unlike categories, audience ids stay strings.
        apublic.setId(cursor.getString(0));

        String libelle = cursor.getString(1);
        List<MultiLangString> libelles = new ArrayList<>();
        MultiLangString l = new MultiLangString();
        l.setValue(libelle);
        libelles.add(l);
        apublic.setLibelles(libelles);

        return apublic;
    }

    // insert evenement

    /**
     * Insert d'un event complet dans la base de donnée.
     */
    @Override
    public long insertEvenement(AgendaEvenement evt) {
        // The date and front-page rows are written first, then the event row, all with the reused
        // compiled statements. Inside a caller's transaction, they are committed or rolled back
        // together.
        String idx = evt.getId();

        // Each AgendaDate becomes one evt_date row keyed by the event id. This is what the date
        // filter in getEvenements searches.
        for (AgendaDate date : evt.getDates()) {
            insertEvenementDate(idx, date);
        }

        for (AgendaUne une : evt.getUnes()) {
            insertEvenementUne(idx, une);
        }

        // same order as EVT_INSERT VALUES !
        SQLiteStatement stmt = mInsertEvtStmt;

        // Indexes 1 to 18 follow EVT_COLUMNS. Every index is bound on each call, either to a value
        // or to NULL.
        bindString(stmt, 1, idx);
        bindString(stmt, 2, evt.getTitre());

        // html to text
        bindStringStripHtml(stmt, 3, evt.getResume());
        bindString(stmt, 4, evt.getIdPere());
        bindString(stmt, 5, evt.getIdLieu());
        bindString(stmt, 6, evt.getIdOrganisateur());
        bindString(stmt, 7, evt.getIdType());
        bindString(stmt, 8, evt.getIdPublic());

        // NULL is stored for a missing date, and initEvenement maps 0 back to null.
        if (evt.getDateDebut() == null) {
            stmt.bindNull(9);
        } else {
            stmt.bindLong(9, evt.getDateDebut().getTime());
        }

        if (evt.getDateFin() == null) {
            stmt.bindNull(10);
        } else {
            stmt.bindLong(10, evt.getDateFin().getTime());
        }

        bindString(stmt, 11, evt.getInfoDate());
        bindString(stmt, 12, evt.getLocationsReservations());
        bindString(stmt, 13, evt.getTarifs());

        // Stored as 1 or 0, which the entree_libre = 1 filter relies on.
        stmt.bindLong(14, evt.isEntreeLibre() ? 1 : 0);

        // photo
        AgendaPhoto photo = evt.getPhoto();
        // With no photo, all three photo columns are bound to NULL so the previous event's photo
        // does not remain bound.
        if (photo == null) {
            stmt.bindNull(15);
            stmt.bindNull(16);
            stmt.bindNull(17);
        } else {
            bindString(stmt, 15, photo.getUrl());
            bindString(stmt, 16, photo.getLegende());
            bindString(stmt, 17, photo.getCopyright());
        }

        // The html column is derived from the paragraphs rather than taken from a stored field, so
        // it is rebuilt on every insert.
        final String html = generateEvenementHtml(evt);
        bindString(stmt, 18, html);

        // Returns the row id assigned by SQLite.
        long rowId = stmt.executeInsert();

        return rowId;
    }

    @Override
    public long insertLieu(AgendaLieu lieu) {
        SQLiteStatement stmt = mInsertLieuStmt;

        bindString(stmt, 1, lieu.getId());
        bindString(stmt, 2, lieu.getNom());
        // The flag is stored as 1 or 0, matching both the accessibility subquery and initLieu.
        stmt.bindLong(3, lieu.isAccesHandicapes() ? 1 : 0);
        // A place without an address gets NULL coordinates, which clears both bindings.
        AgendaAdresse adresse = lieu.getAdresse();
        if (adresse == null) {
            stmt.bindNull(4);
            stmt.bindNull(5);
        } else {
            stmt.bindDouble(4, adresse.getLatitude());
            stmt.bindDouble(5, adresse.getLongitude());
        }

        long rowId = stmt.executeInsert();

        return rowId;
    }

    @Override
    public long insertOrganisateur(AgendaOrganisateur orga) {
        SQLiteStatement stmt = mInsertOrgaStmt;

        bindString(stmt, 1, orga.getId());
        bindString(stmt, 2, orga.getNom());

        long rowId = stmt.executeInsert();

        return rowId;
    }

    @Override
    public long insertPublic(AgendaPublic apublic) {
        SQLiteStatement stmt = mInsertPublicStmt;

        bindString(stmt, 1, apublic.getId());
        // Only the first label is stored. An empty label list makes get(0) throw
        // IndexOutOfBoundsException.
        bindString(stmt, 2, apublic.getLibelles().get(0).getValue());

        long rowId = stmt.executeInsert();

        return rowId;
    }

    @Override
    public long insertType(AgendaType type) {
        SQLiteStatement stmt = mInsertTypeStmt;

        // The integer id is bound with bindLong into the TEXT PRIMARY KEY column. initType reads
        // it back with getInt.
        stmt.bindLong(1, type.getId());
        bindString(stmt, 2, type.getLibelles().get(0).getValue());

        long rowId = stmt.executeInsert();

        return rowId;
    }

    private long insertEvenementDate(String idx, AgendaDate date) {
        SQLiteStatement stmt = mInsertEvtDateStmt;

        bindString(stmt, 1, idx);
        // The occurrence date is stored in milliseconds. A null date is stored as NULL, and the
        // range test of the date subquery never matches it.
        if (date.getDate() == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindLong(2, date.getDate().getTime());
        }
        bindString(stmt, 3, date.getHeure());
        // The display flag is stored as 1 or 0.
        stmt.bindLong(4, date.isAffichage() ? 1 : 0);

        long rowId = stmt.executeInsert();

        return rowId;
    }

    private long insertEvenementUne(String idx, AgendaUne une) {
        SQLiteStatement stmt = mInsertEvtUneStmt;

        bindString(stmt, 1, idx);
        if (une.getDateDebut() == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindLong(2, une.getDateDebut().getTime());
            LOG.debug(idx + " - " + une.getDateDebut() + " - " + une.getDateDebut().getTime());
        }
        if (une.getDateFin() == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindLong(3, une.getDateFin().getTime());
            LOG.debug(idx + " - " + une.getDateFin() + " - " + une.getDateFin().getTime());
        }
        // The priority is bound as a string into the INTEGER column. Front-page queries order by
        // it and take its MIN per event.
        bindString(stmt, 4, une.getPriorite());

        long rowId = stmt.executeInsert();

        return rowId;
    }

    @Override
    public void deleteAll() {
        // Only rows are removed, and the tables remain, so the compiled insert statements stay
        // valid. The static caches are not touched here.
        mDb.delete(EVT_TABLE_NAME, null, null);
        mDb.delete(LIEU_TABLE_NAME, null, null);
        mDb.delete(ORGA_TABLE_NAME, null, null);
        mDb.delete(TYPE_TABLE_NAME, null, null);
        mDb.delete(PUBLIC_TABLE_NAME, null, null);

        // The date and front-page rows are cleared as well, so rows left over from previous events
        // cannot match a later date or front-page query.
        mDb.delete(EVTDATE_TABLE_NAME, null, null);
        mDb.delete(EVTUNE_TABLE_NAME, null, null);

        mDb.delete(FTSEARCH_TABLE_NAME, null, null);
    }

    /**
     * Builds a comma-separated list of ? for n bind positions: 1 gives "?", 3 gives "?,?,?", and 0
     * gives an empty string.
     */
    private static String generateInterrogations(int numInterrogations) {
        String sInterrogations = "";
        if (numInterrogations == 1) {
            sInterrogations = "?";
        } else if (numInterrogations != 0) {
            // n marks with n-1 commas between them need 2n-1 characters. For n=3 the array has
            // length 5 and is filled as ?,?,?
            char[] interrogations = new char[2 * numInterrogations - 1];
            for (int loop = 0; loop < numInterrogations; loop++) {
                interrogations[loop * 2] = '?';
                // A comma is written after every mark except the last, so the array is filled
                // exactly with no trailing comma.
                if (loop + 1 < numInterrogations) {
                    interrogations[loop * 2 + 1] = ',';
                }
            }
            sInterrogations = new String(interrogations);
        }
        return sInterrogations;
    }

    /**
     * Pairs columns[i] with cols_params[i] by index: the organiser arrays give "CREATE TABLE
     * organisateur (id TEXT PRIMARY KEY,nom TEXT)". columns must have at least one entry, and
     * cols_params at least as many entries as columns.
     */
    private static String generateCreateTable(String name, String[] columns, String[] cols_params) {
        StringBuilder buf = new StringBuilder();
        buf.append("CREATE TABLE ");
        buf.append(name);
        buf.append(" (");
        // The first column is written without a leading comma, and the loop prefixes a comma to
        // each later one.
        buf.append(columns[0]);
        buf.append(" ");
        buf.append(cols_params[0]);
        for (int i=1; i<columns.length; i++) {
            buf.append(",");
            buf.append(columns[i]);
            buf.append(" ");
            buf.append(cols_params[i]);
        }
        buf.append(")");
        return buf.toString();
    }

    /**
     * Binds NULL for a null value, so callers can pass optional fields directly.
     */
    private static void bindString(SQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    private static void bindStringStripHtml(SQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            // Html.fromHtml parses the markup into styled text, and toString keeps only the
            // characters, so the resume is stored as plain text without tags.
            statement.bindString(index, Html.fromHtml(value).toString());
        }
    }

    // contient les paragraphes
    private static String generateEvenementHtml(AgendaEvenement evt) {
        // Each paragraph becomes an optional bold title div followed by a text div. The paragraph
        // titre "A" with texte "b" gives "<div><strong>A</strong></div><div>b</div>". The text is
        // appended unescaped, and a null texte is appended by StringBuilder as the characters
        // "null".
        StringBuilder sb = new StringBuilder();
        List<Paragraphe> paragraphes = evt.getParagraphes();
        for (Paragraphe p : paragraphes) {
            String titre = p.getTitre();
            // An empty or null title produces no title div, but the text div is always written.
            if (!TextUtils.isEmpty(titre)) {
                sb.append("<div><strong>");
                sb.append(titre);
                sb.append("</strong></div>");
            }
            sb.append("<div>");
            sb.append(p.getTexte());
            sb.append("</div>");
        }
        return sb.toString();
    }

    @Override
    public boolean loadEventDetails(AgendaEvenement event) {
        return true;
    }
}
