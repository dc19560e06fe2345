/*
 * Defines and migrates the app's SQLite schema, covering captured cards, fields, picklist values,
 * campaigns, accounts, contacts, zaps, webhooks and tags. One shared helper is built by initialize
 * and handed out by getInstance, so initialize must run first. On a fresh install onCreate builds
 * all nine tables at version 9 from the CREATE strings. An older file is instead brought forward
 * by onUpgrade one version at a time. The nested column interfaces give the table and column names
 * used by both paths.
 */
package com.telterel.cardreader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.telterel.api.libs.fullcontact4j.entity.cardreader.ContactInfo;
import com.telterel.cardreader.utils.DataUtils;
import com.telterel.cardreader.utils.JsonUtils;

public class CardReaderDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Set once by the first initialize call and returned by every later getInstance call.
     */
    private static CardReaderDatabaseHelper mInstance;

    private static final String DATABASE_NAME = "card_reader.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files. Each new version needs
     * both a matching step in onUpgrade and an updated CREATE string, so fresh and upgraded
     * databases end up with the same schema.
     */
    private static final int DATABASE_VERSION = 9;

    /**
     * Placeholders are filled by position: the table name, then 23 columns in the order listed
     * below. Adding or moving a column means editing both lists together, otherwise types and
     * constraints land on the wrong columns. _ID is INTEGER PRIMARY KEY, so SQLite assigns it when
     * an insert leaves it out. From version 9 on, CONTACT_INFO holds JSON bytes (see the version 8
     * step).
     */
    private static final String DATABASE_CREATE_CARDS = String.format("CREATE TABLE %s ("
                    + "%s INTEGER PRIMARY KEY, "
                    + "%s VARCHAR(255), "
                    + "%s VARCHAR(255) NOT NULL, "
                    + "%s TEXT NOT NULL, "
                    + "%s TEXT, "
                    + "%s DATE NOT NULL, "
                    + "%s DATE NOT NULL DEFAULT 0, "
                    + "%s VARCHAR(255) NOT NULL, "
                    + "%s BLOB NOT NULL, "
                    + "%s BLOB NOT NULL, "
                    + "%s BOOLEAN DEFAULT 1, "
                    + "%s TEXT, "
                    + "%s INT, "
                    + "%s BLOB DEFAULT NULL, "
                    + "%s TEXT,"
                    + "%s REAL DEFAULT NULL, "
                    + "%s REAL DEFAULT NULL, "
                    + "%s BOOLEAN DEFAULT 1, "
                    + "%s BLOB DEFAULT NULL, "
                    + "%s BOOLEAN DEFAULT 1, "
                    + "%s BLOB DEFAULT NULL, "
                    + "%s TEXT DEFAULT NULL, "
                    + "%s BOOLEAN DEFAULT 0 )",
            CardColumns.TABLE_NAME,
            CardColumns._ID,
            CardColumns.CARD_ID,
            CardColumns.URID,
            CardColumns.FRONT_IMAGE,
            CardColumns.BACK_IMAGE,
            CardColumns.CAPTURE_DATE,
            CardColumns.EXPORT_DATE,
            CardColumns.STATUS,
            CardColumns.CARD_FIELDS,
            CardColumns.FIELDS,
            CardColumns.USE_LEADS,
            CardColumns.NOTES,
            CardColumns.ESTIMATED_WAIT_TIME_MINUTES,
            CardColumns.CONTACT_INFO,
            CardColumns.TAG_UUIDS,
            CardColumns.LATITUDE,
            CardColumns.LONGITUDE,
            CardColumns.INTEGRATION_ANDROID,
            CardColumns.INTEGRATION_ZAPIER,
            CardColumns.INTEGRATION_SALESFORCE,
            CardColumns.INTEGRATION_WEBHOOKS,
            CardColumns.ERROR_MESSAGE,
            CardColumns.IS_DELETED);

    /**
     * Rows are keyed by name, so a second row with the same name breaks the primary key. The
     * HIDDEN constant names the SQL column "_visible".
     */
    private static final String DATABASE_CREATE_FIELDS = String.format("CREATE TABLE %s ("
                    + "%s VARCHAR(255) PRIMARY KEY, "
                    + "%s BLOB NOT NULL, "
                    + "%s BOOLEAN DEFAULT FALSE )",
            FieldColumns.TABLE_NAME,
            FieldColumns.NAME,
            FieldColumns.OBJECT,
            FieldColumns.HIDDEN);

    /**
     * Holds one row per picklist name with the last value used for it.
     */
    private static final String DATABASE_CREATE_PICKLIST_VALUES = String.format("CREATE TABLE %s ("
                    + "%s VARCHAR(255) PRIMARY KEY, "
                    + "%s TEXT )",
            PicklistLastValueColumns.TABLE_NAME,
            PicklistLastValueColumns.NAME,
            PicklistLastValueColumns.LAST_USED_VALUE);

    /**
     * Ids here are text primary keys, not rowid aliases. IS_ACTIVE and IS_DELETED are NOT NULL
     * with no default, so every insert must supply them.
     */
    private static final String DATABASE_CREATE_CAMPAIGNS = String.format("CREATE TABLE %s ("
                    + "%s VARCHAR(255) PRIMARY KEY, "
                    + "%s VARCHAR(255), "
                    + "%s VARCHAR(255), "
                    + "%s VARCHAR(255), "
                    + "%s BOOLEAN NOT NULL, "
                    + "%s BOOLEAN NOT NULL, "
                    + "%s VARCHAR(255) )",
            CampaignColumns.TABLE_NAME,
            CampaignColumns._ID,
            CampaignColumns.NAME,
            CampaignColumns.TYPE,
            CampaignColumns.STATUS,
            CampaignColumns.IS_ACTIVE,
            CampaignColumns.IS_DELETED,
            CampaignColumns.DESCRIPTION);

    private static final String DATABASE_CREATE_ACCOUNTS = String.format("CREATE TABLE %s ("
                    + "%s VARCHAR(255) PRIMARY KEY, "
                    + "%s VARCHAR(255) )",
            AccountColumns.TABLE_NAME,
            AccountColumns._ID,
            AccountColumns.NAME);

    /**
     * Same shape as the fields table, because ContactColumns takes its column names from
     * FieldColumns.
     */
    private static final String DATABASE_CREATE_CONTACTS = String.format("CREATE TABLE %s ("
                    + "%s VARCHAR(255) PRIMARY KEY, "
                    + "%s BLOB NOT NULL, "
                    + "%s BOOLEAN DEFAULT FALSE )",
            ContactColumns.TABLE_NAME,
            ContactColumns.NAME,
            ContactColumns.OBJECT,
            ContactColumns.HIDDEN);

    /**
     * CREATION_DATE defaults to 0, so rows inserted without it still meet NOT NULL.
     */
    private static final String DATABASE_CREATE_ZAPS = String.format("CREATE TABLE %s ("
                    + "%s INTEGER PRIMARY KEY, "
                    + "%s VARCHAR(255), "
                    + "%s VARCHAR(255), "
                    + "%s DATE NOT NULL DEFAULT 0 )",
            ZapsColumns.TABLE_NAME,
            ZapsColumns._ID,
            ZapsColumns.NAME,
            ZapsColumns.URL,
            ZapsColumns.CREATION_DATE);

    private static final String DATABASE_CREATE_WEBHOOKS = String.format("CREATE TABLE %s ("
                    + "%s INTEGER PRIMARY KEY, "
                    + "%s VARCHAR(255), "
                    + "%s VARCHAR(255) )",
            WebhookColumns.TABLE_NAME,
            WebhookColumns._ID,
            WebhookColumns.NAME,
            WebhookColumns.URL);

    /**
     * Both UUID and NAME are unique, so two tags can share neither an id nor a name.
     */
    private static final String DATABASE_CREATE_TAGS = String.format("CREATE TABLE %s ("
                    + "%s INTEGER PRIMARY KEY, "
                    + "%s VARCHAR(255) NOT NULL unique, "
                    + "%s VARCHAR(255) NOT NULL unique )",
            TagColumns.TABLE_NAME,
            TagColumns._ID,
            TagColumns.UUID,
            TagColumns.NAME);

    /**
     * Only the first call stores a helper. Later calls ignore their context. The database file is
     * not opened here; SQLiteOpenHelper opens it, and runs onCreate or onUpgrade, on the first
     * request for a readable or writable database.
     */
    protected static void initialize(Context context) {
        if (mInstance == null) {
            mInstance = new CardReaderDatabaseHelper(context);
        }
    }

    /**
     * Throws when called before initialize instead of returning null.
     */
    protected static CardReaderDatabaseHelper getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("Not initialized. Call initialize() first");
        }
        return mInstance;
    }

    private CardReaderDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when no database file exists. It creates the full version 9 schema directly, so no
     * upgrade step runs on a new install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_CARDS);
        db.execSQL(DATABASE_CREATE_FIELDS);
        db.execSQL(DATABASE_CREATE_PICKLIST_VALUES);
        db.execSQL(DATABASE_CREATE_CAMPAIGNS);
        db.execSQL(DATABASE_CREATE_ZAPS);
        db.execSQL(DATABASE_CREATE_WEBHOOKS);
        db.execSQL(DATABASE_CREATE_TAGS);
        db.execSQL(DATABASE_CREATE_ACCOUNTS);
        db.execSQL(DATABASE_CREATE_CONTACTS);
    }

    /**
     * Each block runs only when curVersion equals its version and is still below newVersion, then
     * bumps curVersion so the next block can match. For example, oldVersion 5 and newVersion 9
     * runs the 5, 6, 7 and 8 blocks in that order and stops at 9. Steps must stay in ascending
     * order for this chaining to work.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int curVersion = oldVersion;

        if (curVersion == 1 && curVersion < newVersion) {
            curVersion++;
            // SQLite only lets ADD COLUMN add a NOT NULL column that has a non-null default, so
            // DEFAULT 0 is required here.
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s DATE NOT NULL DEFAULT 0", CardColumns.TABLE_NAME, CardColumns.EXPORT_DATE));
        }

        if (curVersion == 2 && curVersion < newVersion) {
            curVersion++;
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s REAL DEFAULT NULL", CardColumns.TABLE_NAME, CardColumns.LATITUDE));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s REAL DEFAULT NULL", CardColumns.TABLE_NAME, CardColumns.LONGITUDE));
        }

        if (curVersion == 3 && curVersion < newVersion) {
            curVersion++;
            // Reuses the current CREATE string, so editing DATABASE_CREATE_ZAPS also changes what
            // upgrading databases get.
            db.execSQL(DATABASE_CREATE_ZAPS);
        }

        if (curVersion == 4 && curVersion < newVersion) {
            curVersion++;
            db.execSQL(DATABASE_CREATE_WEBHOOKS);
        }

        if (curVersion == 5 && curVersion < newVersion) {
            curVersion++;
            // The tags table and the per-card TAG_UUIDS column arrive in the same step.
            db.execSQL(DATABASE_CREATE_TAGS);
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", CardColumns.TABLE_NAME, CardColumns.TAG_UUIDS));
        }

        if (curVersion == 6 && curVersion < newVersion) {
            curVersion++;
            // The accounts and contacts tables come from the current CREATE strings, as in the
            // steps above.
            db.execSQL(DATABASE_CREATE_ACCOUNTS);
            db.execSQL(DATABASE_CREATE_CONTACTS);
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s BOOLEAN DEFAULT 1", CardColumns.TABLE_NAME, CardColumns.USE_LEADS));
        }

        if (curVersion == 7 && curVersion < newVersion) {
            curVersion++;
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s BOOLEAN DEFAULT 1 ", CardColumns.TABLE_NAME, CardColumns.INTEGRATION_ANDROID));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s BLOB DEFAULT NULL ", CardColumns.TABLE_NAME, CardColumns.INTEGRATION_ZAPIER));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s BOOLEAN DEFAULT 1 ", CardColumns.TABLE_NAME, CardColumns.INTEGRATION_SALESFORCE));
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s BLOB DEFAULT NULL ", CardColumns.TABLE_NAME, CardColumns.INTEGRATION_WEBHOOKS));
        }

        // Rewrites CONTACT_INFO in every card row, turning the bytes decoded by
        // DataUtils.deserialize into ContactInfo JSON bytes.
        if (curVersion == 8 && curVersion < newVersion) {
            curVersion++;
            // Reads only the id and contact info of all rows. Each row is then written back with
            // its own update.
            Cursor cursor = db.query(CardColumns.TABLE_NAME,
                    new String[]{CardColumns._ID, CardColumns.CONTACT_INFO},
                    null,
                    null,
                    null,
                    null,
                    null);

            String whereClause = CardColumns._ID + " = ?";
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(CardColumns._ID));
                byte[] jsonBytes = null;
                ContentValues values = new ContentValues();
                // Any failure in this block leaves jsonBytes null. That covers a null blob, bytes
                // that won't deserialize, a value that isn't a ContactInfo, and a failed JSON
                // conversion.
                try {
                    byte[] bytes = cursor.getBlob(cursor.getColumnIndex(CardColumns.CONTACT_INFO));
                    ContactInfo info = (ContactInfo) DataUtils.deserialize(bytes);
                    String json = JsonUtils.toJson(info);
                    // Encodes with the platform default charset.
                    jsonBytes = json.getBytes();
                } catch (Exception e) {
                    // Just leave the column as null
                }
                // Written even when jsonBytes is null, so the column becomes NULL for that card
                // and the old bytes are dropped instead of kept.
                values.put(CardColumns.CONTACT_INFO, jsonBytes);
                // Matches on the row id read above, so each update changes at most that one card.
                db.update(CardColumns.TABLE_NAME, values, whereClause, new String[]{Integer.toString(id)});
            }
            cursor.close();
        }
    }

    /**
     * _ID comes from BaseColumns as "_id". These constants are the only link between the SQL above
     * and code that queries the tables.
     */
    public interface CardColumns extends BaseColumns {
        String TABLE_NAME = "_card";
        String CARD_ID = "_card_id";
        String STATUS = "_status";
        String FRONT_IMAGE = "_front_image";
        String BACK_IMAGE = "_back_image";
        String CARD_FIELDS = "_card_fields";
        String CONTACT_INFO = "_contact_info";
        String CAPTURE_DATE = "_capture_date";
        String EXPORT_DATE = "_export_date";
        String URID = "_urid";
        String FIELDS = "_fields";
        String USE_LEADS = "_use_leads";
        String NOTES = "_notes";
        String ESTIMATED_WAIT_TIME_MINUTES = "_estimated_wait_time_minutes";
        String TAG_UUIDS = "_tag_uuids";
        String LATITUDE = "_latitude";
        String LONGITUDE = "_longitude";
        String INTEGRATION_ANDROID = "_integration_android";
        String INTEGRATION_ZAPIER = "_integration_zapier";
        String INTEGRATION_SALESFORCE = "_integration_salesforce";
        String INTEGRATION_WEBHOOKS = "_integration_webhooks";
        String ERROR_MESSAGE = "_error_message";
        String IS_DELETED = "_is_deleted";
    }

    public interface FieldColumns extends BaseColumns {
        String TABLE_NAME = "_field";
        String NAME = "_name";
        String OBJECT = "_object";
        /**
         * The SQL column for HIDDEN is named "_visible", so queries must use the constant, not a
         * literal.
         */
        String HIDDEN = "_visible";
    }

    public interface PicklistLastValueColumns extends BaseColumns {
        String TABLE_NAME = "_picklist_last_value";
        String NAME = "_name";
        String LAST_USED_VALUE = "_last_used_value";
    }

    public interface CampaignColumns extends BaseColumns {
        String TABLE_NAME = "_campaign";
        String NAME = "_name";
        String TYPE = "_type";
        String STATUS = "_status";
        String IS_ACTIVE = "_is_active";
        String IS_DELETED = "_is_deleted";
        String DESCRIPTION = "_description";
    }

    public interface AccountColumns extends BaseColumns {
        String TABLE_NAME = "_account";
        String NAME = "_name";
    }

    /**
     * Takes NAME, OBJECT and HIDDEN from FieldColumns. Its TABLE_NAME hides the inherited one, so
     * the two tables share column names but not the table name.
     */
    public interface ContactColumns extends FieldColumns {
        String TABLE_NAME = "_contact";
    }

    /**
     * Column names for the zaps table built by DATABASE_CREATE_ZAPS.
     */
    public interface ZapsColumns extends BaseColumns {
        String TABLE_NAME = "_zaps";
        String NAME = "_name";
        String URL = "_url";
        String CREATION_DATE = "_creation_date";
    }

    /**
     * Column names for the webhooks table. It has the same shape as the zaps table but no creation
     * date.
     */
    public interface WebhookColumns extends BaseColumns {
        String TABLE_NAME = "_webhooks";
        String NAME = "_name";
        String URL = "_url";
    }

    /**
     * Column names for the tags table. Cards refer to tags by these UUIDs through their TAG_UUIDS
     * column.
     */
    public interface TagColumns extends BaseColumns {
        String TABLE_NAME = "_tags";
        String UUID = "_uuid";
        String NAME = "_name";
    }
}
