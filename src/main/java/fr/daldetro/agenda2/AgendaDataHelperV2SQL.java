/*
 * Serves the agenda's events, venues, organisers, event types and audiences from a bundled SQLite
 * file, mapping its Z-prefixed tables onto model objects. The nested OpenHelper copies the
 * database file into place before the first connection opens, preferring a downloaded agenda.temp
 * over the packaged asset. Each public lookup builds a selection and calls one query method; that
 * method runs SQL through initCursor and turns each row into a model object with a matching init
 * method. Rows are memoised in process-wide static caches keyed by primary key, so every instance
 * shares the same objects until refresh clears them. Stored dates are seconds from the 2001
 * reference date, and the two convert methods translate them to and from Java milliseconds.
 */
package fr.daldetro.agenda2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.Log;

import fr.daldetro.agenda.model.AgendaAdresse;
import fr.daldetro.agenda.model.AgendaContact;
import fr.daldetro.agenda.model.AgendaDataHelperV2;
import fr.daldetro.agenda.model.AgendaDate;
import fr.daldetro.agenda.model.AgendaEvenement;
import fr.daldetro.agenda.model.AgendaLien;
import fr.daldetro.agenda.model.AgendaLieu;
import fr.daldetro.agenda.model.AgendaOrganisateur;
import fr.daldetro.agenda.model.AgendaPhoto;
import fr.daldetro.agenda.model.AgendaPieceJointe;
import fr.daldetro.agenda.model.AgendaPublic;
import fr.daldetro.agenda.model.AgendaType;
import fr.daldetro.agenda.model.EvenementFilter;
import fr.daldetro.agenda.model.MultiLangString;
import fr.daldetro.agenda.model.Paragraphe;
import fr.daldetro.agenda.model.TimeInterval;
import fr.daldetro.agenda.model.TypeFilter;
import fr.daldetro.utils.SoftHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgendaDataHelperV2SQL implements AgendaDataHelperV2 {

    private final static Logger LOG = LoggerFactory.getLogger("AgendaDataHelperV2SQL");

    /**
     * Name of both the packaged asset and the on-device database file, so whatever is copied in is
     * exactly what SQLiteOpenHelper opens.
     */
    private static final String DATABASE_NAME = "agenda.sqlite";
    /**
     * Handed to SQLiteOpenHelper; onUpgrade does nothing, so raising this number never changes the
     * schema of the copied file.
     */
    private static final int DATABASE_VERSION = 10;

    /**
     * Static caches shared by every instance in the process, each wrapped by
     * Collections.synchronizedMap for synchronized access. Keys are the Z_PK as read by each query
     * method (a String, or an Integer for photos), and refresh empties all of them.
     */
    private static final Map<String, AgendaEvenement> EVT_CACHE;
    private static final Map<Integer, AgendaPhoto> PHOTO_CACHE;
    private static final Map<String, AgendaLieu> LIEU_CACHE;
    private static final Map<String, AgendaOrganisateur> ORGA_CACHE;
    private static final Map<String, AgendaType> TYPE_CACHE;
    private static final Map<String, AgendaPublic> PUBLIC_CACHE;

    static {
        EVT_CACHE = Collections.synchronizedMap(new SoftHashMap<String, AgendaEvenement>());
        PHOTO_CACHE = Collections.synchronizedMap(new SoftHashMap<Integer, AgendaPhoto>());
        LIEU_CACHE = Collections.synchronizedMap(new SoftHashMap<String, AgendaLieu>());
        ORGA_CACHE = Collections.synchronizedMap(new SoftHashMap<String, AgendaOrganisateur>());
        TYPE_CACHE = Collections.synchronizedMap(new SoftHashMap<String, AgendaType>());
        PUBLIC_CACHE = Collections.synchronizedMap(new SoftHashMap<String, AgendaPublic>());
    }

    // Seconds between the Unix epoch and 2001-01-01 00:00:00 UTC (Core Data reference date)
    private static final long DATE_SECONDS_DELTA = 978307200L;

    private static final String TYPE_TABLE_NAME = "ZTYPEEVENEMENT";
    /**
     * The inner join keeps only types that have at least one event, and with a GROUP BY on the
     * type key the TOTAL column counts that type's events.
     */
    private static final String TYPE_EVTS_TABLE_NAME = TYPE_TABLE_NAME + " INNER JOIN ZEVENEMENT ON (" + TYPE_TABLE_NAME + ".Z_PK = ZEVENEMENT.ZTYPEEVENEMENT)";
    private static final String ORGA_TABLE_NAME = "ZORGANISATEUR";
    private static final String LIEU_TABLE_NAME = "ZLIEU";
    private static final String LIEU_EVTS_TABLE_NAME = LIEU_TABLE_NAME + " INNER JOIN ZEVENEMENT ON (" + LIEU_TABLE_NAME + ".Z_PK = ZEVENEMENT.ZLIEU)";
    private static final String EVT_TABLE_NAME = "ZEVENEMENT";
    private static final String EVTUNE_TABLE_NAME = "ZUNE";
    private static final String PUBLIC_TABLE_NAME = "ZTYPEPUBLIC";

    private static final String EVTDATE_TABLE_NAME = "ZDATEEVENEMENT";
    /**
     * Template for the featured-events query: {1} takes the range end and {2} its start, both in
     * reference-date seconds, so a ZUNE row matches when its span overlaps the range (starts
     * before the end, ends at or after the start).
     */
    private static final String EVT_UNE_TABLE_NAME = "ZEVENEMENT INNER JOIN ZUNE ON (ZEVENEMENT.Z_PK = ZUNE.ZEVENEMENT"
            + " AND ZUNE.ZDATEDEBUT < {1}"
            + " AND ZUNE.ZDATEFIN >= {2}"
            + ")";
    private static final String FTSEARCH_TABLE_NAME = "ZSEARCHITEM";

    private static final String PHOTO_TABLE_NAME = "ZPHOTO";
    private static final String PARAGRAPHE_TABLE_NAME = "ZPARAGRAPHE";
    private static final String DATEEVENEMENT_TABLE_NAME = "ZDATEEVENEMENT";
    private static final String BILLETERIE_TABLE_NAME = "ZBILLETERIE";
    private static final String ENSAVOIRPLUS_TABLE_NAME = "ZENSAVOIRPLUS";
    private static final String PIECEJOINTE_TABLE_NAME = "ZPIECEJOINTE";

    private static final String FLD_ID = "ZID";
    private static final String FLD_PK = "Z_PK";
    private static final String FLD_TYPE_EVT = "ZTYPEEVENEMENT";
    private static final String FLD_FATHER = "ZFATHER";
    private static final String FLD_LIBELLE = "ZLIBELLE";
    private static final String FLD_NOM = "ZNOM";
    private static final String FLD_DESCRIPTION = "ZDESCRIPTION";
    private static final String FLD_COMMENTAIRE_ORGA = "ZCOMMENTAIREORGANISATEUR";
    private static final String FLD_QUARTIER = "ZQUARTIER";
    private static final String FLD_ADRESSE1 = "ZADRESSE1";
    private static final String FLD_ADRESSE2 = "ZADRESSE2";
    private static final String FLD_ADRESSE3 = "ZADRESSE3";
    private static final String FLD_CODEPOSTAL = "ZCODEPOSTAL";
    private static final String FLD_LOCALITE = "ZLOCALITE";
    private static final String FLD_LATITUDE = "ZLATITUDE";
    private static final String FLD_LONGITUDE = "ZLONGITUDE";
    private static final String FLD_TEL = "ZTEL";
    private static final String FLD_MAIL = "ZMAIL";
    private static final String FLD_SITEWEB = "ZSITEWEB";
    private static final String FLD_ACCES_HANDICAPES = "ZACCESSIBLEHANDICAPES";
    private static final String FLD_TITRE = "ZTITRE";
    private static final String FLD_RESUME = "ZRESUME";
    private static final String FLD_ID_PUBLIC = "ZTYPEPUBLIC";
    private static final String FLD_ID_LIEU = "ZLIEU";
    private static final String FLD_ID_ORGA = "ZORGANISATEUR";
    private static final String FLD_ID_TYPE = "ZTYPEEVENEMENT";
    private static final String FLD_ID_PERE = "ZEVENEMENTPERE";
    private static final String FLD_DATE_INFO = "ZINFODATE";
    private static final String FLD_UNE_DEBUT = "ZDATEDEBUT";
    private static final String FLD_UNE_FIN = "ZDATEFIN";
    private static final String FLD_DATE_DEBUT = "ZDATEDEBUT";
    private static final String FLD_DATE_FIN = "ZDATEFIN";
    private static final String FLD_DATES_INFOPRAT = "ZDATESDANSINFOSPRATIQUES";
    private static final String FLD_LISTEDATES = "ZLISTEDATESDANSINFOSPRATIQUES";
    private static final String FLD_RESERVATIONS = "ZLOCATIONSRESERVATIONS";
    private static final String FLD_TARIFS = "ZTARIFS";
    private static final String FLD_ENTREE_LIBRE = "ZENTREELIBRE";
    private static final String FLD_ID_PHOTO = "ZPHOTO";
    private static final String FLD_URL = "ZURL";
    private static final String FLD_PHOTO_LEGENDE = "ZLEGENDE";
    private static final String FLD_PHOTO_COPYRIGHT = "ZCOPYRIGHT";
    private static final String FLD_PHOTO_URL = "ZURL";
    private static final String FLD_TEXTE = "ZTEXTE";
    private static final String FLD_SOUSTITRE = "ZSOUSTITRE";
    private static final String FLD_DATE = "ZDATE";
    private static final String FLD_HEURE = "ZHEURE";
    private static final String FLD_COMMENTAIRE = "ZCOMMENTAIRE";
    private static final String FLD_AFFICHAGE = "ZAFFICHAGE";
    private static final String FLD_ID_EVT = "ZEVENEMENT";
    private static final String FLD_PRIORITE = "ZPRIORITE";

    /**
     * Column order is fixed: initEvenement reads these by index 0 to 17, so adding or moving a
     * column means changing the indexes there too.
     */
    private static final String[] EVT_COLUMNS = {
            FLD_PK, FLD_ID, FLD_TITRE, FLD_RESUME, FLD_ID_PERE, FLD_ID_LIEU, FLD_ID_ORGA, FLD_ID_TYPE,
            FLD_ID_PUBLIC, FLD_DATE_DEBUT, FLD_DATE_FIN, FLD_DATE_INFO, FLD_DATES_INFOPRAT,
            FLD_LISTEDATES, FLD_RESERVATIONS, FLD_TARIFS, FLD_ENTREE_LIBRE, FLD_ID_PHOTO
    };

    /**
     * Same first 18 columns as EVT_COLUMNS so initEvenement can read either; the last column keeps
     * each event's lowest ZUNE priority across its grouped rows, which the featured query sorts
     * on.
     */
    private static final String[] EVT_UNE_COLUMNS = {
            FLD_PK, FLD_ID, FLD_TITRE, FLD_RESUME, FLD_ID_PERE, FLD_ID_LIEU, FLD_ID_ORGA, FLD_ID_TYPE,
            FLD_ID_PUBLIC, FLD_UNE_DEBUT, FLD_UNE_FIN, FLD_DATE_INFO, FLD_DATES_INFOPRAT,
            FLD_LISTEDATES, FLD_RESERVATIONS, FLD_TARIFS, FLD_ENTREE_LIBRE, FLD_ID_PHOTO,
            "MIN(" + FLD_PRIORITE + ") AS PRIORITE"
    };

    /**
     * Grouping by the event key folds the several ZUNE rows of one event into a single row.
     */
    private static final String[] EVT_UNE_GROUPBY = {
            FLD_PK
    };

    private static final String[] LIEU_EVTS_GROUPBY = {
            FLD_PK
    };

    private static final String[] TYPE_EVTS_GROUPBY = {
            FLD_PK
    };

    private static final String[] PHOTO_COLUMNS = {
            FLD_PK, FLD_URL, FLD_PHOTO_LEGENDE, FLD_PHOTO_COPYRIGHT
    };

    private static final String[] PARAGRAPH_COLUMNS = {
            FLD_TITRE, FLD_SOUSTITRE, FLD_TEXTE
    };

    private static final String[] DATE_COLUMNS = {
            FLD_DATE, FLD_HEURE, FLD_COMMENTAIRE, FLD_AFFICHAGE
    };

    private static final String[] BILLETERIE_COLUMNS = {
            FLD_LIBELLE, FLD_URL
    };

    private static final String[] ENSAVOIRPLUS_COLUMNS = {
            FLD_LIBELLE, FLD_URL
    };

    private static final String[] PIECEJOINTE_COLUMNS = {
            FLD_TITRE, FLD_COMMENTAIRE, FLD_URL
    };

    /**
     * Index order read by initLieu; only used in LIEU_EVTS_COLUMNS form by the current queries.
     */
    private static final String[] LIEU_COLUMNS = {
            FLD_PK, FLD_NOM, FLD_QUARTIER, FLD_ACCES_HANDICAPES, FLD_ADRESSE1, FLD_ADRESSE2,
            FLD_ADRESSE3, FLD_CODEPOSTAL, FLD_LOCALITE, FLD_LATITUDE, FLD_LONGITUDE
    };

    /**
     * Z_PK is prefixed because both joined tables have that column; TOTAL at index 11 is the
     * number of joined events per venue, read by initLieu.
     */
    private static final String[] LIEU_EVTS_COLUMNS = {
            LIEU_TABLE_NAME + "." + FLD_PK, FLD_NOM, FLD_QUARTIER, FLD_ACCES_HANDICAPES, FLD_ADRESSE1, FLD_ADRESSE2,
            FLD_ADRESSE3, FLD_CODEPOSTAL, FLD_LOCALITE, FLD_LATITUDE, FLD_LONGITUDE,
            "COUNT(" + EVT_TABLE_NAME + "." + FLD_PK + ") AS TOTAL"
    };

    private static final String[] ORGA_COLUMNS = {
            FLD_PK, FLD_NOM, FLD_DESCRIPTION, FLD_COMMENTAIRE_ORGA, FLD_ADRESSE1, FLD_ADRESSE2,
            FLD_ADRESSE3, FLD_CODEPOSTAL, FLD_LOCALITE, FLD_LATITUDE, FLD_LONGITUDE, FLD_TEL,
            FLD_MAIL, FLD_SITEWEB
    };

    private static final String[] TYPE_COLUMNS = {
            FLD_PK, FLD_FATHER, FLD_LIBELLE
    };

    /**
     * Index 0 is the type key, 1 its father, 2 the label and 3 the event count, matching what
     * initType reads.
     */
    private static final String[] TYPE_EVTS_COLUMNS = {
            TYPE_TABLE_NAME + "." + FLD_PK, FLD_FATHER, FLD_LIBELLE, "COUNT(" + EVT_TABLE_NAME + "." + FLD_PK + ") AS TOTAL"
    };

    /**
     * No Z_PK here, so initPublic takes ZID as the public's id.
     */
    private static final String[] PUBLIC_COLUMNS = {
            FLD_ID, FLD_LIBELLE
    };

    /**
     * Kept as a String because the limit argument of SQLiteDatabase.query is textual; featured
     * queries return at most six events.
     */
    private static final String UNE_LIMIT = "6";

    /**
     * Set by open and refresh, cleared by close; every query method goes through mDb, so it must
     * be open before any lookup.
     */
    private OpenHelper openHelper;
    private SQLiteDatabase mDb;
    private Context mContext;

    /**
     * The database is never built by SQL: it is a prebuilt file copied into the app's database
     * path, which is why onCreate is empty.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        private String dbPath;

        OpenHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // Absolute path of the file that checkDataBase probes, deleteDataBase removes and
            // copyDataBaseFromStream overwrites.
            dbPath = context.getDatabasePath(DATABASE_NAME).getPath();
        }

        /**
         * Left empty because the tables come from the copied file; SQLiteOpenHelper calls this
         * only on a file it had to create.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        /**
         * Delegates to the empty onCreate, so a version change leaves the existing file and its
         * data as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }

        /**
         * Only copies when no readable database exists at dbPath; an existing file is kept as it
         * is, which is why refresh deletes it first. An IOException during the copy is rethrown as
         * an Error.
         */
        public void refreshDataBase(final Context context) {
            boolean dbExist = checkDataBase();
            if (dbExist) {
                Log.d("AgendaDataHelperV2SQL", "Database exists");
            } else {
                Log.d("AgendaDataHelperV2SQL", "Database does not exists");
                // By calling this method an empty database will be created into the default system path
                final SQLiteDatabase db = this.getReadableDatabase();
                // Closed right away so the helper releases the file before it is overwritten
                // below.
                db.close();
                try {
                    // Prefer a downloaded database file, fall back to the bundled asset
                    final String url = context.getDatabasePath("agenda.temp").getPath();
                    // agenda.temp sits in the databases directory next to the real file; if
                    // present it wins over the asset.
                    final File file = new File(url);
                    if (file.exists()) {
                        copyDataBaseFromFile(file);
                    } else {
                        copyDataBaseFromAssets(context);
                    }
                    // Runs after either copy, so a downloaded file is used once and then removed;
                    // if it was absent the call has nothing to delete.
                    file.delete();
                } catch (IOException e) {
                    throw new Error("Error copying database from assets");
                }
            }
        }

        /**
         * A read-only open that fails with SQLiteException counts as no database; a successful
         * open is closed at once and reports true.
         */
        private boolean checkDataBase() {
            SQLiteDatabase checkDb = null;
            try {
                checkDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
            } catch (SQLiteException e) {
            }
            if (checkDb != null) {
                checkDb.close();
            }
            return checkDb != null;
        }

        /**
         * Any failure, including a refused delete, is only logged, so callers carry on and
         * refreshDataBase then sees whatever file remains.
         */
        public void deleteDataBase() {
            Log.d("AgendaDataHelperV2SQL", "Deleting database");
            try {
                final File dbFile = new File(dbPath);
                if (dbFile.exists()) {
                    if (dbFile.delete()) {
                        Log.d("AgendaDataHelperV2SQL", "Database deleted");
                    } else {
                        Log.d("AgendaDataHelperV2SQL", "Database not deleted");
                    }
                }
            } catch (Exception e) {
                Log.d("AgendaDataHelperV2SQL", "Couldn't delete database");
            }
        }

        /**
         * Reads the asset of the same name as the database file and streams it over dbPath.
         */
        private void copyDataBaseFromAssets(final Context context) throws IOException {
            Log.d("AgendaDataHelperV2SQL", "Copying database from assets");

            final InputStream myInput = context.getAssets().open(DATABASE_NAME);
            copyDataBaseFromStream(myInput);
            myInput.close();
            Log.d("AgendaDataHelperV2SQL", "Database copied");
        }

        /**
         * Same copy as from assets, but from a file on disk such as agenda.temp.
         */
        private void copyDataBaseFromFile(final File dbFile) throws IOException {
            Log.d("AgendaDataHelperV2SQL", "Copying database from file");

            final InputStream myInput = new FileInputStream(dbFile);
            copyDataBaseFromStream(myInput);
            myInput.close();
            Log.d("AgendaDataHelperV2SQL", "Database copied");
        }

        /**
         * Truncates and overwrites the file at dbPath in 1024-byte chunks; the loop stops at the
         * first read returning 0 or -1.
         */
        private void copyDataBaseFromStream(final InputStream myInput) throws IOException {
            final OutputStream myOutput = new FileOutputStream(dbPath);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
        }

    }

    /**
     * Opens the database immediately, so construction may copy the file and blocks until it is
     * ready.
     */
    public AgendaDataHelperV2SQL(final Context context) {
        mContext = context;
        open();
    }

    /**
     * refreshDataBase must run before getWritableDatabase so the copied file, not an empty one, is
     * what the connection opens.
     */
    public void open() {
        openHelper = new OpenHelper(mContext);
        openHelper.refreshDataBase(mContext);
        mDb = openHelper.getWritableDatabase();
    }

    /**
     * Safe to call twice: both fields are nulled after closing, and each step checks for null
     * first.
     */
    public void close() {
        if (openHelper != null) {
            openHelper.close();
            openHelper = null;
        }
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    /**
     * Deleting the file forces refreshDataBase into its copy path, taking agenda.temp if present,
     * otherwise the asset. Every cache is cleared, since the new file's keys may stand for other
     * rows.
     */
    public void refresh() {
        // Releases the current connection before its file is deleted and replaced.
        close();
        openHelper = new OpenHelper(mContext);
        openHelper.deleteDataBase();
        openHelper.refreshDataBase(mContext);
        mDb = openHelper.getWritableDatabase();

        // Reset memory caches
        EVT_CACHE.clear();
        LIEU_CACHE.clear();
        ORGA_CACHE.clear();
        PHOTO_CACHE.clear();
        TYPE_CACHE.clear();
        PUBLIC_CACHE.clear();
    }

    /**
     * Thin wrappers over SQLiteDatabase: changes inside begin/end are committed only if
     * setTransactionSuccessful was called before endTransaction.
     */
    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    /**
     * Looks in EVT_CACHE by the given key first; on a miss the selection is on Z_PK, so id must be
     * the event's primary key as text. Returns null when no row matches.
     */
    @Override
    public AgendaEvenement getEvenement(final String id) {
        AgendaEvenement evenement = EVT_CACHE.get(id);
        if (evenement == null) {
            // No group by here, so the Z_PK test is a plain WHERE clause.
            List<AgendaEvenement> evenements = queryEvenements(EVT_TABLE_NAME, EVT_COLUMNS, FLD_PK + " = ?", new String[] {
                    id
            }, null, null, null);
            if (!evenements.isEmpty()) {
                evenement = evenements.get(0);
                EVT_CACHE.put(id, evenement);
            }
        }
        return evenement;
    }

    /**
     * No GROUP BY is passed, so the id test is a WHERE clause and the COUNT in LIEU_EVTS_COLUMNS
     * aggregates over the joined event rows of that venue. queryLieux itself stores a new venue in
     * LIEU_CACHE.
     */
    @Override
    public AgendaLieu getLieu(final String id) {
        AgendaLieu lieu = LIEU_CACHE.get(id);
        if (lieu == null) {
            List<AgendaLieu> lieux = queryLieux(
                    LIEU_EVTS_TABLE_NAME,
                    LIEU_TABLE_NAME + "." + FLD_PK + " = ?",
                    new String[] { id},
                    null, null);
            if (!lieux.isEmpty()) {
                lieu = lieux.get(0);
            }
        }
        return lieu;
    }

    /**
     * Cache first, then a query on Z_PK; a found organiser is cached under the given id.
     */
    @Override
    public AgendaOrganisateur getOrganisateur(final String id) {
        AgendaOrganisateur orga = ORGA_CACHE.get(id);
        if (orga == null) {
            List<AgendaOrganisateur> orgas = queryOrganisateurs(FLD_PK + " = ?", new String[] {
                    id
            }, null);
            if (!orgas.isEmpty()) {
                orga = orgas.get(0);
                ORGA_CACHE.put(id, orga);
            }
        }
        return orga;
    }

    /**
     * The cache key is the given id, while the query compares it with Z_PK; null comes back when
     * nothing matches.
     */
    @Override
    public AgendaPublic getPublic(final String id) {
        AgendaPublic publik = PUBLIC_CACHE.get(id);
        if (publik == null) {
            List<AgendaPublic> publics = queryPublics(FLD_PK + " = ?", new String[] {
                    id
            }, null);
            if (!publics.isEmpty()) {
                publik = publics.get(0);
                PUBLIC_CACHE.put(id, publik);
            }
        }
        return publik;
    }

    /**
     * Returns the type with its event count from the join; since queryTypes builds a hierarchy, a
     * lone type comes back with no children attached.
     */
    @Override
    public AgendaType getType(final String id) {
        AgendaType type = TYPE_CACHE.get(id);
        if (type == null) {
            List<AgendaType> types = queryTypes(
                    TYPE_EVTS_TABLE_NAME,
                    TYPE_TABLE_NAME + "." + FLD_PK + " = ?", new String[] {
                    id
            }, null, null);
            if (!types.isEmpty()) {
                type = types.get(0);
                TYPE_CACHE.put(id, type);
            }
        }
        return type;
    }

    /**
     * Every event ordered by title, each taken from or added to EVT_CACHE by queryEvenements.
     */
    @Override
    public List<AgendaEvenement> getEvenements() {
        return queryEvenements(
                EVT_TABLE_NAME,
                EVT_COLUMNS,
                null, null, null,
                FLD_TITRE + " asc", null
        );
    }

    /**
     * Children of the event whose Z_PK is pkPere, by title; pkPere must be non-null since toString
     * is called on it.
     */
    public List<AgendaEvenement> getEvenementsEnfants(final Integer pkPere) {
        return queryEvenements(
                EVT_TABLE_NAME,
                EVT_COLUMNS,
                FLD_ID_PERE + " = ?", new String[] { pkPere.toString() }, null,
                FLD_TITRE + " asc",
                null
        );
    }

    /**
     * Builds the selection one condition at a time, joining them with AND, while sltnArgsList
     * collects the bound values in the same order as their placeholders. Some conditions are
     * inlined instead of bound (type lists, the what code, fixed flags). When filter.une is set
     * the query switches to the ZUNE join with a GROUP BY, and initCursor then applies the whole
     * selection as HAVING instead of WHERE.
     */
    @Override
    public List<AgendaEvenement> getEvenements(final EvenementFilter filter) {
        String table = null;
        String[] columns = null;
        StringBuilder sltn = null;
        String[] sltnArgs = null;
        String[] groupBy = null;
        String orderBy = null;
        String limit = null;

        table = EVT_TABLE_NAME;
        columns = EVT_COLUMNS;
        sltn = new StringBuilder();
        List<String> sltnArgsList = new ArrayList<String>();

        // Substring match on the title, for example keyword "jazz" binds "%jazz%".
        if (filter.keyword != null) {
            if (sltn.length() > 0) {
                sltn.append(" AND ");
            }
            sltn.append(FLD_TITRE + " LIKE ?");
            sltnArgsList.add("%" + filter.keyword + "%");
        }

        if (filter.pkPere != null) {
            if (sltn.length() > 0) {
                sltn.append(" AND ");
            }
            sltn.append(FLD_ID_PERE + " = ?");
            sltnArgsList.add(filter.pkPere.toString());
        }

        // One placeholder per id: ids {3, 7} give "ZID IN (?,?)" with "3" and "7" bound; an empty
        // array yields "ZID IN ()", which SQLite accepts and which matches no row.
        if (filter.ids != null) {
            if (sltn.length() > 0) {
                sltn.append(" AND ");
            }
            sltn.append(FLD_ID + " IN (");
            if (filter.ids.length > 0) {
                sltn.append("?");
                sltnArgsList.add(String.valueOf(filter.ids[0]));
                for (int i = 1; i < filter.ids.length; i++) {
                    sltn.append(",");
                    sltn.append("?");
                    sltnArgsList.add(String.valueOf(filter.ids[i]));
                }
            }
            sltn.append(")");
        }

        if (filter.idLieu != null) {
            if (sltn.length() > 0) {
                sltn.append(" AND ");
            }
            sltn.append(FLD_ID_LIEU + " = ?");
            sltnArgsList.add(filter.idLieu);
        }
        if (filter.idOrganisateur != null) {
            if (sltn.length() > 0) {
                sltn.append(" AND ");
            }
            sltn.append(FLD_ID_ORGA + " = ?");
            sltnArgsList.add(filter.idOrganisateur);
        }

        // The type ids are joined straight into the SQL text rather than bound; null or empty
        // skips the condition.
        if ((filter.idTypes != null) && (filter.idTypes.length > 0)) {
            if (sltn.length() > 0) {
                sltn.append(" AND ");
            }
            sltn.append(FLD_ID_TYPE + " IN (");
            sltn.append(TextUtils.join(",", filter.idTypes));
            sltn.append(")");
        }

        if (filter.idPublic != null) {
            if (sltn.length() > 0) {
                sltn.append(" AND ");
            }
            sltn.append(FLD_ID_PUBLIC + " = ?");
            sltnArgsList.add(filter.idPublic);
        }

        // Matches events of type what or of any type whose father is what, so one level of
        // subtypes is included; for what = 4 this gives "(ZTYPEEVENEMENT = 4 OR ZTYPEEVENEMENT IN
        // (SELECT Z_PK FROM ZTYPEEVENEMENT WHERE ZFATHER = 4))".
        if (filter.what > 0) {
            if (sltn.length() > 0) {
                sltn.append(" AND ");
            }
            sltn.append("(");
            sltn.append(FLD_ID_TYPE);
            sltn.append(" = ");
            sltn.append(filter.what);
            sltn.append(" OR ");
            sltn.append(FLD_ID_TYPE);
            sltn.append(" IN (");
            sltn.append("SELECT ").append(FLD_PK).append(" FROM ").append(TYPE_TABLE_NAME).append(" WHERE ");
            sltn.append(FLD_FATHER).append(" = ").append(filter.what);
            sltn.append(")");
            sltn.append(")");
        }

        // Without a date range, only the featured mode adds a time limit (today); the plain
        // listing is then not limited by date.
        if (filter.when == null) {
            if (filter.une) {
                // Featured mode: join ZUNE, group by event, keep the lowest priority, order by it
                // and return at most UNE_LIMIT rows.
                table = EVT_UNE_TABLE_NAME;
                columns = getEvtUnePrefixedColumns();
                groupBy = getEvtUnePrefixedGroupBy();
                orderBy = "PRIORITE ASC";
                limit = UNE_LIMIT;

                // Bounds come from AgendaUtils for "today" and are converted from milliseconds to
                // reference-date seconds before being written into the join.
                TimeInterval interval = AgendaUtils.getTimeInterval("today");
                long dateFin = convertDateFromUnix(interval.end);
                long dateDebut = convertDateFromUnix(interval.start);

                // The bounds are written into the table text, not bound as arguments, because they
                // sit in the ON clause of the join.
                table = table.replace("{1}", String.valueOf(dateFin)).replace("{2}", String.valueOf(dateDebut));
            }
        } else {
            // Milliseconds from the filter become reference-date seconds; sub-second parts are
            // dropped by the integer division.
            long fromDate = convertDateFromUnix(filter.when.start);
            long toDate = convertDateFromUnix(filter.when.end);

            if (filter.une) {
                table = EVT_UNE_TABLE_NAME;
                columns = getEvtUnePrefixedColumns();
                groupBy = getEvtUnePrefixedGroupBy();
                orderBy = "PRIORITE ASC";
                limit = UNE_LIMIT;

                table = table.replace("{1}", String.valueOf(toDate)).replace("{2}", String.valueOf(fromDate));
            } else if (filter.when != null) {
                if (sltn.length() > 0) {
                    sltn.append(" AND ");
                }
                // Keeps events having at least one ZDATEEVENEMENT row in the half-open range
                // [from, to), with both bounds bound as arguments.
                sltn.append(FLD_PK).append(" IN (");
                sltn.append("SELECT ").append(FLD_ID_EVT).append(" FROM ").append(EVTDATE_TABLE_NAME).append(" WHERE ");
                sltn.append(FLD_DATE).append(" >= ? AND ").append(FLD_DATE).append(" < ?");
                sltn.append(")");
                sltnArgsList.add(String.valueOf(fromDate));
                sltnArgsList.add(String.valueOf(toDate));
            }
        }

        if (filter.entreeLibre) {
            if (sltn.length() > 0) {
                sltn.append(" AND ");
            }
            sltn.append(FLD_ENTREE_LIBRE + " = 1");
        }

        // Restricts to events whose venue has the accessibility flag set to 1.
        if (filter.accesHandicapes) {
            if (sltn.length() > 0) {
                sltn.append(" AND ");
            }
            sltn.append(FLD_ID_LIEU).append(" IN (");
            sltn.append("SELECT ").append(FLD_PK).append(" FROM ").append(LIEU_TABLE_NAME).append(" WHERE ");
            sltn.append(FLD_ACCES_HANDICAPES).append(" = 1");
            sltn.append(")");
        }

        // Restricts to events whose public is the ZTYPEPUBLIC row with ZID 9.
        if (filter.publicJuniors) {
            if (sltn.length() > 0) {
                sltn.append(" AND ");
            }
            sltn.append(FLD_ID_PUBLIC).append(" IN (");
            sltn.append("SELECT ").append(FLD_PK).append(" FROM ").append(PUBLIC_TABLE_NAME).append(" WHERE ");
            sltn.append(FLD_ID + " = 9");
            sltn.append(")");
        }

        LOG.debug(sltn.toString());
        // If no condition was added, sltn is empty and SQLiteQueryBuilder adds no WHERE or HAVING
        // clause, so all events are returned.
        sltnArgs = sltnArgsList.toArray(new String[sltnArgsList.size()]);
        return queryEvenements(table, columns, sltn.toString(), sltnArgs, groupBy, orderBy, limit);
    }

    /**
     * Milliseconds since the Unix epoch to seconds since the reference date, for example
     * 978393600000 gives 978393600 - 978307200 = 86400.
     */
    private long convertDateFromUnix(final long unixDate) {
        return (unixDate / 1000) - DATE_SECONDS_DELTA;
    }

    /**
     * Runs the query, then for each row reuses the cached event for its Z_PK (column 0) or builds
     * and caches a new one; a cached event keeps any details already loaded. Result order follows
     * the cursor.
     */
    private List<AgendaEvenement> queryEvenements(final String table, final String[] columns,
                                                  final String sltn, final String[] sltnArgs,
                                                  final String[] groupBy, final String orderBy, final String limit) {
        List<AgendaEvenement> evenements = new ArrayList<AgendaEvenement>();
        Cursor c = initCursor(table, columns, sltn, sltnArgs, groupBy, orderBy, limit);
        if (c.moveToFirst()) {
            do {
                // Column 0 is Z_PK in both column layouts, read as text to match the String keys
                // used by getEvenement.
                final String id = c.getString(0);
                AgendaEvenement evenement = EVT_CACHE.get(id);
                if (evenement == null) {
                    evenement = initEvenement(c);
                    EVT_CACHE.put(id, evenement);
                }
                evenements.add(evenement);
            } while (c.moveToNext());
        }
        // The cursor is closed here after the loop; an exception raised while reading would leave
        // it open.
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return evenements;
    }

    /**
     * Reads columns by position in the EVT_COLUMNS order; with featured columns index 18
     * (PRIORITE) is simply ignored.
     */
    private AgendaEvenement initEvenement(Cursor c) {
        AgendaEvenement evenement = new AgendaEvenement();
        evenement.setPK(c.getInt(0));
        evenement.setId(c.getString(1));
        evenement.setTitre(c.getString(2));
        evenement.setResume(c.getString(3));
        evenement.setIdPere(c.getString(4));
        evenement.setIdLieu(c.getString(5));
        evenement.setIdOrganisateur(c.getString(6));
        evenement.setIdType(c.getString(7));
        evenement.setIdPublic(c.getString(8));
        // A stored 0 means no date and gives null; any other value is shifted to Unix
        // milliseconds, e.g. 86400 becomes 978393600000.
        long dateDebut = c.getLong(9);
        if (dateDebut == 0) {
            evenement.setDateDebut((Date) null);
        } else {
            dateDebut = convertDateToUnix(dateDebut);
            evenement.setDateDebut(new Date(dateDebut));
        }
        long dateFin = c.getLong(10);
        if (dateFin == 0) {
            evenement.setDateFin((Date) null);
        } else {
            dateFin = convertDateToUnix(dateFin);
            evenement.setDateFin(new Date(dateFin));
        }
        evenement.setInfoDate(c.getString(11));
        // These two flags are stored as text and are true only for the exact value "true";
        // anything else, including null, gives false.
        evenement.setDatesDansInfosPratiques("true".equals(c.getString(12)));
        evenement.setDatesListeDansInfosPratiques("true".equals(c.getString(13)));
        evenement.setLocationsReservations(c.getString(14));
        evenement.setTarifs(c.getString(15));
        // Free entry is an integer flag; only 1 counts as true.
        evenement.setEntreeLibre(c.getInt(16) == 1);
        // A NULL photo key reads as 0, so no photo is looked up; otherwise only the first photo
        // returned is attached.
        int idPhoto = c.getInt(17);
        if (idPhoto > 0) {
            for (AgendaPhoto photo : queryPhotos(idPhoto)) {
                evenement.setPhoto(photo);
                break;
            }
        }
        return evenement;
    }

    /**
     * Details are loaded once per event object: a null HTML body marks an event not yet loaded.
     * Returns true when this call loaded them, false when they were already there.
     */
    @Override
    public boolean loadEventDetails(final AgendaEvenement evenement) {
        boolean load = evenement.getHtml() == null;
        if (load) {
            // It's the first time we load this event's details, so query them
            evenement.setEvenements(getEvenementsEnfants(evenement.getPK()));
            evenement.setParagraphes(queryEvtParagraphes(evenement));
            // Must follow setParagraphes, since the HTML is built from the paragraphs just stored
            // on the event.
            evenement.setHtml(generateEvenementHtml(evenement));
            evenement.setDates(queryEvtDates(evenement));
            evenement.setLiensBilleterie(queryEvtBilleterie(evenement));
            evenement.setLiensEnSavoirPlus(queryEvtSavoirPlus(evenement));
            evenement.setPiecesJointes(queryEvtPiecesJointes(evenement));
        }
        return load;
    }

    /**
     * Each paragraph becomes a div with its text, preceded by a bold div when it has a non-empty
     * title; title and text are inserted as they are, without escaping.
     */
    private static String generateEvenementHtml(final AgendaEvenement evenement) {
        StringBuilder html = new StringBuilder();
        for (Paragraphe paragraphe : evenement.getParagraphes()) {
            String titre = paragraphe.getTitre();
            if (!TextUtils.isEmpty(titre)) {
                html.append("<div><strong>");
                html.append(titre);
                html.append("</strong></div>");
            }
            html.append("<div>");
            html.append(paragraphe.getTexte());
            html.append("</div>");
        }
        return html.toString();
    }

    /**
     * Answers from PHOTO_CACHE when the key is known, giving a one-element list; otherwise queries
     * ZPHOTO by Z_PK, which caches what it finds. An unknown key gives an empty list.
     */
    private List<AgendaPhoto> queryPhotos(final int pk) {
        List<AgendaPhoto> photos;
        if (PHOTO_CACHE.containsKey(pk)) {
            photos = new ArrayList<AgendaPhoto>();
            photos.add(PHOTO_CACHE.get(pk));
        } else {
            photos = queryPhotos(PHOTO_TABLE_NAME, PHOTO_COLUMNS, FLD_PK + " = ?", new String[] {
                    String.valueOf(pk)
            }, null, null);
        }

        return photos;
    }

    /**
     * Cursor rows are mapped to photos, reusing the cached object for a known Z_PK and caching new
     * ones.
     */
    private List<AgendaPhoto> queryPhotos(final String table, final String[] columns,
                                          final String sltn, final String[] sltnArgs,
                                          final String[] groupBy, final String orderBy) {
        List<AgendaPhoto> photos = new ArrayList<AgendaPhoto>();
        Cursor c = initCursor(table, columns, sltn, sltnArgs, groupBy, orderBy);
        if (c.moveToFirst()) {
            do {
                final Integer pk = c.getInt(0);
                if (PHOTO_CACHE.containsKey(pk)) {
                    photos.add(PHOTO_CACHE.get(pk));
                } else {
                    final AgendaPhoto photo = initPhoto(c);
                    PHOTO_CACHE.put(pk, photo);
                    photos.add(photo);
                }
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return photos;
    }

    /**
     * Column 0 (Z_PK) is used only as the cache key and is not stored on the photo.
     */
    private AgendaPhoto initPhoto(final Cursor c) {
        AgendaPhoto photo = new AgendaPhoto();
        photo.setUrl(c.getString(1));
        photo.setLegende(c.getString(2));
        photo.setCopyright(c.getString(3));
        return photo;
    }

    private List<AgendaDate> queryEvtDates(final AgendaEvenement evenement) {
        return queryEvtDates(evenement.getPK());
    }

    /**
     * Returns the event's dates from now on, in ascending ZDATE order; past dates are left out.
     */
    private List<AgendaDate> queryEvtDates(final int pk) {
        List<AgendaDate> dates;
        // The current time from AgendaUtils, converted to reference-date seconds so it compares
        // with ZDATE.
        long now = convertDateFromUnix(AgendaUtils.getNow().getTimeInMillis());
        dates = queryDates(DATEEVENEMENT_TABLE_NAME, DATE_COLUMNS, FLD_ID_EVT + " = ? AND " + FLD_DATE + " >= ?",
                new String[] {
                        String.valueOf(pk), String.valueOf(now)
                }, null, FLD_DATE);
        return dates;
    }

    /**
     * Unlike events, dates are not cached: each call builds new objects.
     */
    private List<AgendaDate> queryDates(final String table, final String[] columns,
                                        final String sltn, final String[] sltnArgs,
                                        final String[] groupBy, final String orderBy) {
        List<AgendaDate> dates = new ArrayList<AgendaDate>();
        Cursor c = initCursor(table, columns, sltn, sltnArgs, groupBy, orderBy);
        if (c.moveToFirst()) {
            do {
                dates.add(initDate(c));
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return dates;
    }

    /**
     * Column order follows DATE_COLUMNS; a ZDATE of 0 gives a null date.
     */
    private AgendaDate initDate(final Cursor c) {
        AgendaDate date = new AgendaDate();
        long agendaDate = c.getLong(0);
        if (agendaDate == 0) {
            date.setDate(null);
        } else {
            agendaDate = convertDateToUnix(agendaDate);
            date.setDate(new Date(agendaDate));
        }
        date.setHeure(c.getString(1));
        date.setCommentaire(c.getString(2));
        // Any non-zero value counts as true here, unlike the == 1 tests used for other flags.
        date.setAffichage(c.getInt(3) != 0);
        return date;
    }

    private List<Paragraphe> queryEvtParagraphes(final AgendaEvenement evenement) {
        return queryEvtParagraphes(evenement.getPK());
    }

    /**
     * Paragraphs come back in whatever order the cursor yields, as no ORDER BY is given.
     */
    private List<Paragraphe> queryEvtParagraphes(final int pk) {
        List<Paragraphe> paragraphes;
        paragraphes = queryParagraphes(PARAGRAPHE_TABLE_NAME, PARAGRAPH_COLUMNS, FLD_ID_EVT
                + " = ?", new String[] {
                String.valueOf(pk)
        }, null, null);
        return paragraphes;
    }

    private List<Paragraphe> queryParagraphes(final String table, final String[] columns,
                                              final String sltn, final String[] sltnArgs,
                                              final String[] groupBy, final String orderBy) {
        List<Paragraphe> paragraphes = new ArrayList<Paragraphe>();
        Cursor c = initCursor(table, columns, sltn, sltnArgs, groupBy, orderBy);
        if (c.moveToFirst()) {
            do {
                paragraphes.add(initParagraphe(c));
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return paragraphes;
    }

    private Paragraphe initParagraphe(final Cursor c) {
        Paragraphe paragraphe = new Paragraphe();
        paragraphe.setTitre(c.getString(0));
        paragraphe.setSousTitre(c.getString(1));
        paragraphe.setTexte(c.getString(2));
        return paragraphe;
    }

    /**
     * Ticketing and further-reading links share one row shape (label, URL), so both go through
     * queryLiens.
     */
    private List<AgendaLien> queryEvtBilleterie(final AgendaEvenement evenement) {
        return queryEvtBilleterie(evenement.getPK());
    }

    private List<AgendaLien> queryEvtBilleterie(final int pk) {
        List<AgendaLien> liens;
        liens = queryLiens(BILLETERIE_TABLE_NAME, BILLETERIE_COLUMNS, FLD_ID_EVT
                + " = ?", new String[] {
                String.valueOf(pk)
        }, null, null);
        return liens;
    }

    private List<AgendaLien> queryEvtSavoirPlus(final AgendaEvenement evenement) {
        return queryEvtSavoirPlus(evenement.getPK());
    }

    private List<AgendaLien> queryEvtSavoirPlus(final int pk) {
        List<AgendaLien> liens;
        liens = queryLiens(ENSAVOIRPLUS_TABLE_NAME, ENSAVOIRPLUS_COLUMNS, FLD_ID_EVT
                + " = ?", new String[] {
                String.valueOf(pk)
        }, null, null);
        return liens;
    }

    /**
     * Maps each row to a new link object; links are not cached.
     */
    private List<AgendaLien> queryLiens(final String table, final String[] columns,
                                        final String sltn, final String[] sltnArgs,
                                        final String[] groupBy, final String orderBy) {
        List<AgendaLien> liens = new ArrayList<AgendaLien>();
        Cursor c = initCursor(table, columns, sltn, sltnArgs, groupBy, orderBy);
        if (c.moveToFirst()) {
            do {
                liens.add(initLien(c));
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return liens;
    }

    private AgendaLien initLien(final Cursor c) {
        AgendaLien lien = new AgendaLien();
        lien.setLibelle(c.getString(0));
        lien.setUrl(c.getString(1));
        return lien;
    }

    private List<AgendaPieceJointe> queryEvtPiecesJointes(final AgendaEvenement evenement) {
        return queryEvtPiecesJointes(evenement.getPK());
    }

    private List<AgendaPieceJointe> queryEvtPiecesJointes(final int pk) {
        List<AgendaPieceJointe> piecesJointes;
        piecesJointes = queryPiecesJointes(PIECEJOINTE_TABLE_NAME, PIECEJOINTE_COLUMNS, FLD_ID_EVT
                + " = ?", new String[] {
                String.valueOf(pk)
        }, null, null);
        return piecesJointes;
    }

    /**
     * Attachments are read fresh on each call and mapped by position: title, comment, URL.
     */
    private List<AgendaPieceJointe> queryPiecesJointes(final String table, final String[] columns,
                                                       final String sltn, final String[] sltnArgs,
                                                       final String[] groupBy, final String orderBy) {
        List<AgendaPieceJointe> piecesJointes = new ArrayList<AgendaPieceJointe>();
        Cursor c = initCursor(table, columns, sltn, sltnArgs, groupBy, orderBy);
        if (c.moveToFirst()) {
            do {
                piecesJointes.add(initPieceJointe(c));
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return piecesJointes;
    }

    private AgendaPieceJointe initPieceJointe(final Cursor c) {
        AgendaPieceJointe pieceJointe = new AgendaPieceJointe();
        pieceJointe.setTitre(c.getString(0));
        pieceJointe.setCommentaire(c.getString(1));
        pieceJointe.setUrl(c.getString(2));
        return pieceJointe;
    }

    /**
     * Venues with at least one event (inner join) and their event counts, by name, restricted to
     * rows whose ZID compares less than the string "S".
     */
    @Override
    public List<AgendaLieu> getLieux() {
        // With a GROUP BY present this ZID test goes into HAVING; it is still valid there because
        // each group is a single venue.
        return queryLieux(LIEU_EVTS_TABLE_NAME,
                LIEU_TABLE_NAME + "." + FLD_ID + " < \"S\"", null, getLieuEvtsPrefixedGroupBy(),
                FLD_NOM + " asc");
    }

    /**
     * Always selects LIEU_EVTS_COLUMNS, so table must be the venue and event join for the TOTAL
     * column to exist.
     */
    private List<AgendaLieu> queryLieux(final String table, final String sltn, final String[] sltnArgs,
                                        final String[] groupBy, final String orderBy) {
        List<AgendaLieu> lieux = new ArrayList<AgendaLieu>();
        Cursor c = initCursor(table, LIEU_EVTS_COLUMNS, sltn, sltnArgs, groupBy, orderBy);
        if (c.moveToFirst()) {
            do {
                // Column 0 is the venue Z_PK as text; a cached venue is returned as it was first
                // read, including its old count.
                final String id = c.getString(0);
                if (LIEU_CACHE.containsKey(id)) {
                    lieux.add(LIEU_CACHE.get(id));
                } else {
                    final AgendaLieu lieu = initLieu(c);
                    LIEU_CACHE.put(id, lieu);
                    lieux.add(lieu);
                }
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return lieux;
    }

    /**
     * Indexes follow LIEU_EVTS_COLUMNS; the flag is true only for 1, and NULL coordinates read as
     * 0.
     */
    private AgendaLieu initLieu(final Cursor c) {
        AgendaLieu lieu = new AgendaLieu();
        lieu.setId(c.getString(0));
        lieu.setNom(c.getString(1));
        lieu.setQuartier(c.getString(2));
        lieu.setAccesHandicapes(c.getInt(3) == 1);
        AgendaAdresse adresse = new AgendaAdresse();
        adresse.setAdresse1(c.getString(4));
        adresse.setAdresse2(c.getString(5));
        adresse.setAdresse3(c.getString(6));
        adresse.setCodePostal(c.getString(7));
        adresse.setLocalite(c.getString(8));
        adresse.setLatitude(c.getFloat(9));
        adresse.setLongitude(c.getFloat(10));
        lieu.setAdresse(adresse);
        // Number of joined events per venue, from the COUNT column.
        lieu.setCount(c.getInt(11));
        return lieu;
    }

    @Override
    public List<AgendaOrganisateur> getOrganisateurs() {
        return queryOrganisateurs(null, null, FLD_NOM + " asc");
    }

    /**
     * Queries ZORGANISATEUR directly through mDb rather than initCursor, so these queries are not
     * logged; new rows are cached by Z_PK text.
     */
    private List<AgendaOrganisateur> queryOrganisateurs(final String sltn, final String[] sltnArgs,
                                                        final String orderBy) {
        List<AgendaOrganisateur> orgas = new ArrayList<AgendaOrganisateur>();
        Cursor c = mDb.query(ORGA_TABLE_NAME, ORGA_COLUMNS, sltn, sltnArgs, null, null, orderBy);
        if (c.moveToFirst()) {
            do {
                final String id = c.getString(0);
                if (ORGA_CACHE.containsKey(id)) {
                    orgas.add(ORGA_CACHE.get(id));
                } else {
                    final AgendaOrganisateur orga = initOrganisateur(c);
                    ORGA_CACHE.put(id, orga);
                    orgas.add(orga);
                }
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return orgas;
    }

    /**
     * Indexes follow ORGA_COLUMNS: 0 to 3 identity, 4 to 10 address, 11 to 13 contact.
     */
    private AgendaOrganisateur initOrganisateur(final Cursor c) {
        AgendaOrganisateur orga = new AgendaOrganisateur();
        orga.setId(c.getString(0));
        orga.setNom(c.getString(1));
        orga.setDescription(c.getString(2));
        orga.setCommentaire(c.getString(3));
        AgendaAdresse adresse = new AgendaAdresse();
        adresse.setAdresse1(c.getString(4));
        adresse.setAdresse2(c.getString(5));
        adresse.setAdresse3(c.getString(6));
        adresse.setCodePostal(c.getString(7));
        adresse.setLocalite(c.getString(8));
        adresse.setLatitude(c.getFloat(9));
        adresse.setLongitude(c.getFloat(10));
        orga.setAdresse(adresse);
        AgendaContact contact = new AgendaContact();
        contact.setTelephone(c.getString(11));
        contact.setMail(c.getString(12));
        contact.setSiteWeb(c.getString(13));
        orga.setContact(contact);
        return orga;
    }

    /**
     * Every type that has events, with parents and children linked by queryTypes.
     */
    public List<AgendaType> getAllTypes() {
        return queryTypes(
                TYPE_EVTS_TABLE_NAME,
                null, null,
                getTypeEvtsPrefixedGroupBy(), FLD_LIBELLE
        );
    }

    /**
     * Only types with no father, with their event counts; children are not attached because they
     * are outside the result set.
     */
    @Override
    public List<AgendaType> getTypes() {
        return queryTypes(
                TYPE_EVTS_TABLE_NAME,
                TYPE_TABLE_NAME + "." + FLD_FATHER + " IS NULL", null,
                getTypeEvtsPrefixedGroupBy(), FLD_LIBELLE
        );
    }

    /**
     * pkPere null selects every type, 0 selects root types (father IS NULL), and any other value
     * selects children of that type. Since a GROUP BY is passed, this condition runs as HAVING.
     */
    @Override
    public List<AgendaType> getTypes(final TypeFilter filter) {
        String table = null;
        String sltn = null;
        String[] sltnArgs = null;
        String orderBy = null;

        table = TYPE_EVTS_TABLE_NAME;
        orderBy = FLD_LIBELLE;
        List<String> sltnArgsList = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        if (filter.pkPere != null) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(TYPE_TABLE_NAME + "." + FLD_FATHER);
            if (filter.pkPere == 0) {
                sb.append(" IS NULL");
            } else {
                sb.append(" = ?");
                sltnArgsList.add(filter.pkPere.toString());
            }
        }
        // When pkPere is null sb stays empty and sltnArgs is an empty array, so no condition is
        // applied.
        sltn = sb.toString();
        sltnArgs = sltnArgsList.toArray(new String[sltnArgsList.size()]);
        return queryTypes(table, sltn, sltnArgs, getTypeEvtsPrefixedGroupBy(), orderBy);
    }

    /**
     * Builds a forest from the flat rows: types are indexed by id, then each is attached to its
     * father when the father is also in the result, otherwise it is kept as a root. A type whose
     * father was filtered out therefore appears as a root. Duplicate ids overwrite each other in
     * the map, keeping the last row.
     */
    private List<AgendaType> queryTypes(final String table, final String sltn, final String[] sltnArgs,
                                        final String[] groupBy, final String orderBy) {
        List<AgendaType> relations = new ArrayList<AgendaType>();
        Map<Integer, AgendaType> types = new HashMap<Integer, AgendaType>();
        // First, query all types to get them from the database
        Cursor c = initCursor(table, TYPE_EVTS_COLUMNS, sltn, sltnArgs, groupBy, orderBy);
        // Iterating a HashMap loses the cursor's ORDER BY, so only the root list is re-sorted
        // below; the order of children depends on addChild.
        if (c.moveToFirst()) {
            do {
                AgendaType type = initType(c);
                types.put(type.getId(), type);
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        // Second, construct type hierarchy with fathers and add the first level to a new list
        for (AgendaType type : types.values()) {
            // A NULL ZFATHER reads as 0 in initType; unless a type with id 0 is present, that type
            // becomes a root.
            AgendaType father = types.get(type.getIdPere());
            if (father == null) {
                relations.add(type);
            } else {
                father.addChild(type);
            }
        }
        // Sort list to get first levels in alphabetical order
        Collections.sort(relations);
        return relations;
    }

    /**
     * Indexes follow TYPE_EVTS_COLUMNS; the label is wrapped in a single MultiLangString with no
     * language set.
     */
    private AgendaType initType(Cursor c) {
        AgendaType type = new AgendaType();
        type.setId(c.getInt(0));
        // getInt turns a NULL father into 0, which queryTypes treats as no father when no id 0
        // exists.
        type.setIdPere(c.getInt(1));
        String libelle = c.getString(2);
        List<MultiLangString> multiLangStringList = new ArrayList<MultiLangString>();
        MultiLangString multiLangString = new MultiLangString();
        multiLangString.setValue(libelle);
        multiLangStringList.add(multiLangString);
        type.setLibelles(multiLangStringList);
        type.setCount(c.getInt(3));
        return type;
    }

    /**
     * Queries ZTYPEPUBLIC directly, without initCursor or the cache; the cache is filled by
     * getPublic.
     */
    private List<AgendaPublic> queryPublics(final String sltn, final String[] sltnArgs, final String orderBy) {
        List<AgendaPublic> publics = new ArrayList<AgendaPublic>();
        Cursor c = mDb.query(PUBLIC_TABLE_NAME, PUBLIC_COLUMNS, sltn, sltnArgs, null, null, orderBy);
        if (c.moveToFirst()) {
            do {
                publics.add(initPublic(c));
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return publics;
    }

    /**
     * ZID becomes the id and the label goes into a one-element MultiLangString list.
     */
    private AgendaPublic initPublic(final Cursor c) {
        AgendaPublic publik = new AgendaPublic();
        publik.setId(c.getString(0));
        String libelle = c.getString(1);
        List<MultiLangString> multiLangStringList = new ArrayList<MultiLangString>();
        MultiLangString multiLangString = new MultiLangString();
        multiLangString.setValue(libelle);
        multiLangStringList.add(multiLangString);
        publik.setLibelles(multiLangStringList);
        return publik;
    }

    /**
     * Prefixing with ZEVENEMENT. is needed because ZDATEDEBUT and ZDATEFIN also exist in ZUNE
     * (named in the join's ON clause), so the event's own dates are selected.
     */
    private String[] getEvtUnePrefixedColumns() {
        String[] prefixedColumns = new String[EVT_UNE_COLUMNS.length];
        for (int i = 0; i < EVT_UNE_COLUMNS.length; i++) {
            prefixedColumns[i] = EVT_TABLE_NAME + "." + EVT_UNE_COLUMNS[i];
        }
        // The last column is an aggregate and must stay unprefixed
        prefixedColumns[prefixedColumns.length - 1] = EVT_UNE_COLUMNS[prefixedColumns.length - 1];
        return prefixedColumns;
    }

    private String[] getEvtUnePrefixedGroupBy() {
        return getPrefixedGroupBy(EVT_TABLE_NAME, EVT_UNE_GROUPBY);
    }

    private String[] getLieuEvtsPrefixedGroupBy() {
        return getPrefixedGroupBy(LIEU_TABLE_NAME, LIEU_EVTS_GROUPBY);
    }

    private String[] getTypeEvtsPrefixedGroupBy() {
        return getPrefixedGroupBy(TYPE_TABLE_NAME, TYPE_EVTS_GROUPBY);
    }

    /**
     * Qualifies each field with the table name, e.g. ("ZLIEU", {"Z_PK"}) gives {"ZLIEU.Z_PK"}, so
     * the GROUP BY is not ambiguous in a join.
     */
    private String[] getPrefixedGroupBy(final String prefix, final String[] fields) {
        String[] prefixedFields = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            prefixedFields[i] = prefix + "." + fields[i];
        }
        return prefixedFields;
    }

    /**
     * Convenience overload with no LIMIT.
     */
    private Cursor initCursor(final String table, final String[] columns, final String sltn,
                              final String[] sltnArgs, final String[] groupBy, final String orderBy) {
        return initCursor(table, columns, sltn, sltnArgs, groupBy, orderBy, null);
    }

    /**
     * Single entry point for joined and grouped queries: it logs the SQL at debug level and runs
     * it on mDb. The caller closes the returned cursor.
     */
    private Cursor initCursor(final String table, final String[] columns, final String sltn,
                              final String[] sltnArgs, final String[] groupBy, final String orderBy, final String limit) {
        // With a GROUP BY, the selection is applied as a HAVING clause
        String where = groupBy == null ? sltn : null;
        // The same sltnArgs are bound whether the selection lands in WHERE or in HAVING.
        String having = groupBy == null ? null : sltn;
        // Several group fields are joined with commas; only single-field arrays are passed here.
        String groupByText = groupBy == null ? null : TextUtils.join(",", groupBy);
        // This string serves only the debug log; the query actually run is the mDb.query call
        // below with the same parts.
        String sql = SQLiteQueryBuilder.buildQueryString(true,
                table, columns,
                where, groupByText, having,
                orderBy,
                limit);
        LOG.debug(sql + " / " + Arrays.toString(sltnArgs));
        return mDb.query(table, columns,
                where, sltnArgs, groupByText, having,
                orderBy,
                limit);
    }

    /**
     * Inverse of convertDateFromUnix: reference-date seconds to Unix milliseconds, e.g. 86400
     * gives (86400 + 978307200) * 1000 = 978393600000.
     */
    private long convertDateToUnix(final long agendaDate) {
        return (agendaDate + DATE_SECONDS_DELTA) * 1000;
    }

}
