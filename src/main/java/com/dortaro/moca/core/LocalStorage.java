/*
 * Persists local SDK data in one SQLite database per app key. It holds key/value properties
 * grouped by container, queued events, collection objects keyed by collection and id, and recorded
 * locations. Each operation takes a writable or readable handle from SQLiteOpenHelper and runs its
 * work in a transaction; most failures are logged and turned into false, null, zero or a partial
 * list rather than thrown. Events move through a cycle: addEvents queues them with processing 0,
 * selectEvents takes the oldest within a byte budget and flags them 1, and dropEvents or
 * clearProcessingFlagForEvents then removes them or puts them back in the queue.
 */
package com.dortaro.moca.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dortaro.moca.cloud.Record;
import com.dortaro.moca.core.model.MOCALocation;
import com.dortaro.moca.core.tables.Geo;
import com.dortaro.moca.utils.MOCAUtils;
import com.dortaro.moca.utils.PropertyCodec;
import com.dortaro.moca.utils.Strings;
import com.dortaro.moca.utils.logger.MLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.msgpack.MessagePack;

/**
 * Local database.
 * Stores: properties, events, collection snapshots, locations
 *
 */
public class LocalStorage extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade when an existing file has a lower version,
     * so every schema change needs a matching step there, as version 2 has for the locations
     * table.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String KEY_VALUE_TABLE_NAME = "KV";
    private static final String EVENTS_TABLE_NAME = "Events";
    private static final String TIMESTAMP_INDEX_NAME = "TimestampIndex";
    private static final String COLLECTIONS_TABLE_NAME = "Collections";
    private static final String LOCATIONS_TABLE_NAME = "Geo";

    /**
     * Used by clearEvents, clearLocations and, through dropTables, by clearAll; IF EXISTS lets
     * them run even when a table is already gone.
     */
    private static final String DROP_KEY_VALUE_TABLE = "DROP TABLE IF EXISTS "+KEY_VALUE_TABLE_NAME;
    private static final String DROP_EVENTS_TABLE = "DROP TABLE IF EXISTS "+EVENTS_TABLE_NAME;
    private static final String DROP_TIMESTAMP_INDEX = "DROP INDEX IF EXISTS "+TIMESTAMP_INDEX_NAME;
    private static final String DROP_COLLECTIONS_TABLE = "DROP TABLE IF EXISTS "+COLLECTIONS_TABLE_NAME;
    private static final String DROP_LOCATIONS_TABLE = "DROP TABLE IF EXISTS "+LOCATIONS_TABLE_NAME;

    /**
     * The composite primary key keeps one row per key within each container; value has no NOT
     * NULL, so setPropertyTx can store SQL NULL for a null object.
     */
    private static final String CREATE_KEY_VALUE_TABLE =
            "CREATE TABLE IF NOT EXISTS "        + KEY_VALUE_TABLE_NAME +"("+
            "   container TEXT, "   +
            "key TEXT, "         +
            "value TEXT," +
            "   PRIMARY KEY(container, key))";

    /**
     * identifier is UNIQUE, so inserting an event whose id is already stored makes insertOrThrow
     * throw and addEvents roll back its whole batch. bytes holds the length of the encoded event
     * text and feeds sizeEvents and the budget in selectEvents; processing is 0 while queued and 1
     * once selected.
     */
    private static final String CREATE_EVENTS_TABLE =
            "CREATE TABLE IF NOT EXISTS "           + EVENTS_TABLE_NAME +"(" +
                    "_id"               + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "identifier"       + " TEXT UNIQUE," +
                    "timestamp"        + " INTEGER NOT NULL," +
                    "event"            + " TEXT NOT NULL," +
                    "bytes"            + " INTEGER NOT NULL," +
                    "processing"       + " INTEGER NOT NULL)";

    /**
     * Covers the timestamp column that selectEvents orders by when it picks the oldest queued
     * events first.
     */
    private static final String CREATE_TIMESTAMP_INDEX =
            "CREATE INDEX IF NOT EXISTS " + TIMESTAMP_INDEX_NAME + " ON " + EVENTS_TABLE_NAME +"(" +
                    "timestamp" + " ASC)";

    /**
     * The composite key (collection, id) allows one stored object per id inside each collection.
     */
    private static final String CREATE_COLLECTIONS_TABLE=
            "CREATE TABLE IF NOT EXISTS "   + COLLECTIONS_TABLE_NAME +"("  +
                    "   collection TEXT NOT NULL, "   +
                    "   id TEXT NOT NULL, "         +
                    "   value TEXT NOT NULL, "       +
                    "   PRIMARY KEY(collection, id))";

    /**
     * Column names come from Geo, and getMocaLocation reads them back by the same names, so both
     * sides must change together. The geohash column is compared on read with a geohash recomputed
     * from latitude and longitude.
     */
    private static final String CREATE_LOCATIONS_TABLE =
            "CREATE TABLE IF NOT EXISTS "       + LOCATIONS_TABLE_NAME + " (" +
                    "_id"                       + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    Geo.timestamp               + " INTEGER NOT NULL," +
                    Geo.latitude                + " REAL NOT NULL," +
                    Geo.longitude               + " REAL NOT NULL,"  +
                    Geo.altitude                + " REAL," +
                    Geo.accuracy                + " REAL," +
                    Geo.speed                   + " REAL," +
                    Geo.provider                + " TEXT," +
                    Geo.bearing                 + " REAL," +
                    Geo.geohash                 + " TEXT NOT NULL)";

    private MessagePack _msgpack = null;

    /**
     * The file path depends on the app key, so each key gets its own database. No database is
     * opened here; SQLiteOpenHelper opens it on the first get*Database call, which is when
     * onCreate or onUpgrade runs.
     */
    protected LocalStorage(Context context, String appKey) {
        super(context, makeDatabasePath(context, appKey).getAbsolutePath(), null, DATABASE_VERSION);
        _msgpack = new MessagePack();
        MLog.d("created local database at %s v%d", getDatabaseName(), DATABASE_VERSION);
    }

    /**
     * Builds "mocadb_<key>.dat" in the app's private files directory after passing the key through
     * MOCAUtils.sanitizeFileName. The assert does not guard release builds, since Java assertions
     * are off unless enabled.
     */
    private static File makeDatabasePath(Context context, String appKey) {
        assert appKey != null;
        String safeKey = MOCAUtils.sanitizeFileName(appKey);
        File dir =  context.getFilesDir();
        return new File(dir, "mocadb_"+safeKey+".dat");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        MLog.d("Create '%s' table", KEY_VALUE_TABLE_NAME);
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MLog.w("Upgrading database '%s' from version %d to %d", db.getPath(), oldVersion, newVersion);

        if ( oldVersion == 1 ){
            // location storage was added in version 2.
            db.execSQL(CREATE_LOCATIONS_TABLE);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        MLog.d("Opening DB: "+db.getPath());
        super.onOpen(db);
    }

    private void dropTables(SQLiteDatabase db) {
        db.execSQL(DROP_TIMESTAMP_INDEX);
        db.execSQL(DROP_EVENTS_TABLE);
        db.execSQL(DROP_KEY_VALUE_TABLE);
        db.execSQL(DROP_COLLECTIONS_TABLE);
        db.execSQL(DROP_LOCATIONS_TABLE);
    }

    /**
     * The timestamp index is created after the events table because it refers to that table.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL(CREATE_KEY_VALUE_TABLE);
        db.execSQL(CREATE_EVENTS_TABLE);
        db.execSQL(CREATE_TIMESTAMP_INDEX);
        db.execSQL(CREATE_COLLECTIONS_TABLE);
        db.execSQL(CREATE_LOCATIONS_TABLE);
    }

    /**
     * Drops and recreates the events table in one transaction, so it is either emptied or, on
     * failure, left as it was and false is returned.
     */
    public boolean clearEvents() {
        MLog.d("Clear events database");
        boolean ret = true;
        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();
        try {
            wDB.execSQL(DROP_EVENTS_TABLE);
            wDB.execSQL(CREATE_EVENTS_TABLE);
            wDB.setTransactionSuccessful();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            ret = false;
        }
        catch(Exception ex) {
            MLog.ex("Exception %e", ex);
            ret = false;
        }
        finally {
            wDB.endTransaction();
        }
        return ret;
    }

    /**
     * Same drop-and-recreate pattern as clearEvents, limited to the locations table.
     */
    public boolean clearLocations() {
        MLog.d("Clear locations database");
        boolean ret = true;
        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();
        try {
            wDB.execSQL(DROP_LOCATIONS_TABLE);
            wDB.execSQL(CREATE_LOCATIONS_TABLE);
            wDB.setTransactionSuccessful();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            ret = false;
        }
        catch(Exception ex) {
            MLog.ex("Exception %e", ex);
            ret = false;
        }
        finally {
            wDB.endTransaction();
        }
        return ret;
    }


    /**
     * Rebuilds all five schema objects in one transaction, removing properties, events,
     * collections and locations together or not at all.
     */
    public boolean clearAll() {
        MLog.d("Clear database");
        boolean ret = true;
        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();
        try {
            dropTables(wDB);
            createTables(wDB);
            wDB.setTransactionSuccessful();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            ret = false;
        }
        catch(Exception ex) {
            MLog.ex("Exception %e", ex);
            ret = false;
        }
        finally {
            wDB.endTransaction();
        }
        return ret;
    }


    boolean addLocation(MOCALocation location){
        return addLocations( location );
    }

    /**
     * Inserts all locations in one transaction. Success is marked in finally only while ret is
     * still true, so one failing row rolls back the whole batch and the method returns false.
     */
    boolean addLocations(MOCALocation... locations){
        boolean ret = true;
        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();
        try {
            for(MOCALocation loc : locations) {
                ContentValues cv = new ContentValues();

                Date now = new Date();

                // The stored timestamp is the clock at insert time, not a time taken from the
                // location, and the time-range queries filter on this value.
                cv.put(Geo.timestamp, now.getTime());
                cv.put(Geo.latitude, loc.getLatitude());
                cv.put(Geo.longitude, loc.getLongitude());
                cv.put(Geo.altitude, loc.getAltitude());
                cv.put(Geo.accuracy, loc.getAccuracy());
                cv.put(Geo.speed, loc.getSpeed());
                cv.put(Geo.provider, loc.getProvider());
                cv.put(Geo.bearing, loc.getBearing());
                // Stored as base32 text so that selectLocationsForGeohashAndTimeRange can
                // prefix-match it with LIKE.
                cv.put(Geo.geohash, loc.getGeoHash().toBase32());

                wDB.insertOrThrow(LOCATIONS_TABLE_NAME, null, cv);
            }
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            ret = false;
        }
        catch(Exception ex) {
            MLog.ex("Exception", ex);
            ret = false;
        }
        finally {
            if (ret)
                wDB.setTransactionSuccessful();
            wDB.endTransaction();
        }

        return ret;
    }

    @NonNull
    List<MOCALocation> selectLocationsForGeohashAndTimeRange(@NonNull String[] geohashes, @Nullable Date from, @Nullable Date to) {
        List<MOCALocation> locations = new ArrayList<>();

        SQLiteDatabase rDB = getReadableDatabase();

        long fromMs = 0;
        if (from != null) {
            fromMs = from.getTime();
        }

        long toMs = 0;
        if (to != null) {
            toMs = to.getTime();
        } else {
            toMs = new Date().getTime();
        }

        // Yields one "?" placeholder per geohash, in the same order as likeArgs, so the bound
        // arguments line up by index.
        String likeComparisons = createLikeComparisons(geohashes);
        // prefix match on each geohash, passed as bound arguments
        String[] likeArgs = new String[geohashes.length];
        for (int i = 0; i < geohashes.length; i++) {
            likeArgs[i] = geohashes[i] + "%";
        }

        // Only the two long millisecond values are concatenated into the SQL; the prefixes go in
        // as bound arguments. Example: prefixes {"u4pr","u4ps"} give "... BETWEEN 0 AND <now> AND
        // (<geohash> LIKE ? OR <geohash> LIKE ?)" with arguments "u4pr%" and "u4ps%".
        String sqlWhere =
                Geo.timestamp  + " BETWEEN " + fromMs + " AND " + toMs + " AND (" + likeComparisons + ")";

        rDB.beginTransaction();
        String[] columns = Geo.getAllColumnNames();
        try {
            Cursor cursor = rDB.query(
                    LOCATIONS_TABLE_NAME,
                    columns,
                    sqlWhere,
                    likeArgs,
                    null,
                    null,
                    Geo.timestamp + " ASC");
            while (cursor.moveToNext()) {
                // Rows whose stored geohash does not match the recomputed one come back as null
                // and are skipped, so the row count logged below can exceed the list size.
                MOCALocation location = getMocaLocation(cursor);
                if (location != null) {
                    locations.add(location);
                }
            }
            MLog.v("Location rows -> " + cursor.getCount() + ". Array Size -> " + locations.size());
            cursor.close();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
        }
        catch(Exception ex) {
            MLog.ex("Exception", ex);
        }
        finally {
            rDB.setTransactionSuccessful();
            rDB.endTransaction();
        }

        return locations;
    }


    @NonNull
    List<MOCALocation> selectLocationsForTimeRange(@Nullable Date from, @Nullable Date to) {
        List<MOCALocation> locations = new ArrayList<>();

        SQLiteDatabase rDB = getReadableDatabase();

        long fromMs = 0;
        if (from != null) {
            fromMs = from.getTime();
        }

        long toMs = 0;
        if (to != null) {
            toMs = to.getTime();
        } else {
            toMs = new Date().getTime();
        }


        String sqlWhere =
                Geo.timestamp  + " BETWEEN " + fromMs + " AND " + toMs ;

        rDB.beginTransaction();
        String[] columns = Geo.getAllColumnNames();
        try {
            Cursor cursor = rDB.query(
                    LOCATIONS_TABLE_NAME,
                    columns,
                    sqlWhere,
                    null,
                    null,
                    null,
                    Geo.timestamp + " ASC");
            while (cursor.moveToNext()) {
                MOCALocation location = getMocaLocation(cursor);
                if (location != null) {
                    locations.add(location);
                }
            }
            MLog.v("Location rows -> " + cursor.getCount() + ". Array Size -> " + locations.size());
            cursor.close();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
        }
        catch(Exception ex) {
            MLog.ex("Exception", ex);
        }
        finally {
            rDB.setTransactionSuccessful();
            rDB.endTransaction();
        }

        return locations;
    }

    /**
     * Uses only the number of geohashes, not their values, because the values are bound
     * separately. Example: three hashes give "<geohash> LIKE ? OR <geohash> LIKE ? OR <geohash>
     * LIKE ?", with the separator empty before the first term.
     */
    private String createLikeComparisons(String[] geohashes) {
        String expression = "";

        String separator = "";
        for(String geohash : geohashes){
            expression       +=  separator + Geo.geohash + " LIKE ?";
            separator         =  " OR ";
        }
        return expression;
    }

    @Nullable
    private MOCALocation getMocaLocation(Cursor cursor) {
        double lat = cursor.getDouble(cursor.getColumnIndex(Geo.latitude));
        double lon = cursor.getDouble(cursor.getColumnIndex(Geo.longitude));
        long timestamp = cursor.getLong(cursor.getColumnIndex(Geo.timestamp));
        float accuracy = cursor.getFloat(cursor.getColumnIndex(Geo.accuracy));
        float bearing = cursor.getFloat(cursor.getColumnIndex(Geo.bearing));
        float speed = cursor.getFloat(cursor.getColumnIndex(Geo.speed));
        String provider = cursor.getString(cursor.getColumnIndex(Geo.provider));
        String geoHash = cursor.getString(cursor.getColumnIndex(Geo.geohash));
        if (provider == null) provider = "";
        MOCALocation location = new MOCALocation (provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(timestamp);
        location.setAccuracy(accuracy);
        location.setBearing(bearing);
        location.setSpeed(speed);
        if (! geoHash.equals(location.getGeoHash().toBase32())) {
            MLog.e("Geohash from DB (" + geoHash + ") does not match calculated geohash for lat lon -> " + location.getGeoHash());
            location = null;
        }
        return location;
    }

    /**
     * Writes every key of the container through setPropertyTx in one transaction. The keys are
     * copied into a new set first, so the loop runs over a snapshot. Any failure rolls back all
     * keys and is only logged, so no exception reaches the caller. Keys stored earlier but no
     * longer present in properties are not deleted.
     */
    void setProperties(String container, PropertyContainer properties) throws IOException{
        assert container != null;
        assert properties != null;

        MLog.v("Persist properties of " + container);
        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();

        try {
            final Set<String> keys = new HashSet<String>(properties.propertySet());
            for(String key : keys) {
                Object value = properties.getProperty(key);
                setPropertyTx(wDB, container, key, value);
            }
            wDB.setTransactionSuccessful();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
        }
        catch(Exception ex) {
            MLog.ex("Exception", ex);
        }
        finally {
            wDB.endTransaction();
        }
    }

    /**
     * Must run inside a transaction the caller has begun on a writable handle. It counts rows for
     * the container and key pair, inserts when the count is 0 and updates otherwise, so each pair
     * keeps a single row. Non-null values are stored as PropertyCodec.encodeObject text, which
     * getProperty and loadProperties decode.
     */
    void setPropertyTx(SQLiteDatabase wDB, String container, String key, Object value) throws IOException {
        Cursor cursor = wDB.query(KEY_VALUE_TABLE_NAME, new String[]{"count(*)"}, "container = ? and key = ?", new String[]{container, key}, null, null, null);
        cursor.moveToFirst();
        boolean insert = cursor.getInt(0) == 0;
        cursor.close();
        ContentValues cv = new ContentValues();
        cv.put("container", container);
        cv.put("key", key);
        if(value != null) {
            cv.put("value", PropertyCodec.encodeObject(value));
        } else {
            cv.putNull("value");
        }
        if(insert) {
            wDB.insertOrThrow(KEY_VALUE_TABLE_NAME, null, cv);
        }
        else {
            wDB.update(KEY_VALUE_TABLE_NAME, cv, "container = ? and key = ?", new String[]{container, key});
        }
    }
    /**
     * Stores one property in its own transaction and returns false, with nothing written, on any
     * failure.
     */
    public boolean setProperty(String container, String key, Object value) {
        assert container != null;
        assert key != null;
        boolean ret = true;
        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();
        try {
            setPropertyTx(wDB, container, key, value);
            wDB.setTransactionSuccessful();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            ret = false;
        }
        catch(Exception ex) {
            MLog.ex("Exception %s", ex);
            ret = false;
        }
        finally {
            wDB.endTransaction();
        }
        return ret;
    }


    /**
     * Returns the decoded value of one key. It returns null both when no row exists and when
     * reading or decoding fails, so callers cannot tell those cases apart by the result.
     */
    public Object getProperty(String container, String key){
        assert container != null;
        assert key != null;

        Object o = null;

        SQLiteDatabase rDB = getReadableDatabase();

        rDB.beginTransaction();
        try {
            Cursor cursor = rDB.query(KEY_VALUE_TABLE_NAME, new String[]{"value"}, "container = ? and key = ?", new String[]{container, key}, null, null, null);
            try {
                if(cursor.moveToFirst()) {
                    final String textValue = cursor.getString(0);
                    o = PropertyCodec.decodeObject(textValue);
                }
            }finally{
                cursor.close();
            }

            rDB.setTransactionSuccessful();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception ", sqlex);
            return null;
        }
        catch(Exception ex) {
            MLog.ex("Exception", ex);
            return null;
        }
        finally {
            rDB.endTransaction();
        }

        return o;
    }

    /**
     * Gathers every key of one container into a new PropertyContainer, which is empty when the
     * container has no rows. Unlike the other readers, it wraps any failure in an IOException and
     * throws it.
     */
    PropertyContainer loadProperties(String container) throws IOException{
        assert container != null;

        PropertyContainer result = new PropertyContainer();

        SQLiteDatabase rDB = getReadableDatabase();

        rDB.beginTransaction();
        try {
            Cursor cursor = rDB.query(KEY_VALUE_TABLE_NAME, new String[]{"key", "value"}, "container = ?", new String[]{container}, null, null, null);
            try {
                if(cursor.moveToFirst()) {
                    do {
                        final String key = cursor.getString(0);
                        final String textValue = cursor.getString(1);
                        final Object value = PropertyCodec.decodeObject(textValue);
                        result.setProperty(key, value);
                    } while (cursor.moveToNext());
                }
            }finally{
                cursor.close();
            }
            rDB.setTransactionSuccessful();
        }
        catch(Exception ex) {
            throw new IOException("loadProperties failed", ex);
        }
        finally {
            rDB.endTransaction();
        }

        return result;
    }

    public boolean addEvent(Event event) {
        return addEvents(event);
    }

    /**
     * Each event is serialized, packed with Record.packObjectRecord and encoded with
     * Strings.toBase64 before being stored as text, and the text length goes into bytes. All
     * inserts share one transaction, so a duplicate identifier or any other failure rolls back the
     * batch and returns false. New rows start with processing 0, which makes them eligible for
     * selectEvents.
     */
    public boolean addEvents(Event ... events) {
        boolean ret = true;
        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();
        try {
            for(Event event : events) {
                final byte[] data = Record.packObjectRecord(event.serialize());
                final String eventStr = Strings.toBase64(data);
                final ContentValues cv = new ContentValues();
                cv.put("identifier", event.getId());
                cv.put("timestamp", event.getTimestamp());
                cv.put("event", eventStr);
                cv.put("bytes", eventStr.length());
                cv.put("processing", 0);
                wDB.insertOrThrow(EVENTS_TABLE_NAME, null, cv);
            }
            wDB.setTransactionSuccessful();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            ret = false;
        }
        catch(Exception ex) {
            MLog.ex("Exception", ex);
            ret = false;
        }
        finally {
            wDB.endTransaction();
        }
        return ret;
    }

    /**
     * Counts every stored event, including those flagged as processing, and returns 0 on error.
     */
    public int countEvents() {
        int count = 0;
        SQLiteDatabase rDB = getReadableDatabase();
        rDB.beginTransaction();
        try {
            Cursor cursor = rDB.query(EVENTS_TABLE_NAME, new String[]{"count(*)"}, null, null, null, null, null);
            if(cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            rDB.setTransactionSuccessful();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
        }
        catch(Exception ex) {
            MLog.ex("Exception", ex);
        }
        finally {
            rDB.endTransaction();
        }
        return count;
    }

    /**
     * Adds up the bytes column over all events, including those in processing, which gives the
     * total length of the stored event text; returns 0 on error.
     */
    public int sizeEvents() {
        int count = 0;
        SQLiteDatabase rDB = getReadableDatabase();
        rDB.beginTransaction();
        try {
            Cursor cursor = rDB.query(EVENTS_TABLE_NAME, new String[]{"sum(bytes)"}, null, null, null, null, null);
            if(cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            rDB.setTransactionSuccessful();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
        }
        catch(Exception ex) {
            MLog.ex("Exception", ex);
        }
        finally {
            rDB.endTransaction();
        }
        return count;
    }

    /**
     * Sets processing back to 0 for each given id so that the next selectEvents can return those
     * events again. Ids with no row match nothing and are ignored.
     */
    public void clearProcessingFlagForEvents(List<Event> events) {
        final SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();
        try {
            for(Event event : events) {
                final ContentValues cv = new ContentValues();
                cv.put("processing", 0);
                wDB.update(EVENTS_TABLE_NAME, cv,"identifier=?", new String[]{event.getId()});
            }
            wDB.setTransactionSuccessful();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
        }
        catch(Exception ex) {
            MLog.ex("Exception", ex);
        }
        finally {
            wDB.endTransaction();
        }
    }

    /**
     * Deletes the given events by identifier in one transaction; on any error all deletions are
     * rolled back and only a log entry remains.
     */
    public void dropEvents(List<Event> events) {
        final SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();
        try {
            for(Event event : events) {
                wDB.delete(EVENTS_TABLE_NAME, "identifier"+"=?", new String[]{event.getId()});
            }
            wDB.setTransactionSuccessful();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
        }
        catch(Exception ex) {
            MLog.ex("Exception", ex);
        }
        finally {
            wDB.endTransaction();
        }
    }

    /**
     * Walks queued events oldest first, keeping a running total of their bytes and stopping before
     * the first row that pushes the total past maxBytes; null means no limit. Example: maxBytes
     * 100 and rows of 40, 50 and 30 give totals 40, 90 and 120, so two events are returned. A
     * first row larger than the limit yields an empty list. Returns null on any error, and the
     * flag updates are then rolled back.
     */
    public List<Event> selectEvents(Long maxBytes) {
        List<Event> events = new ArrayList<Event>();
        long sizeBytes = 0;
        // A writable handle is needed because the selected rows are flagged in the same
        // transaction.
        final SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();
        try {
            final Cursor cursor = wDB.query(
                    EVENTS_TABLE_NAME,
                    new String[]{"identifier", "event", "bytes"},
                    "processing"+"=0",
                    null,
                    null,
                    null,
                    "timestamp"+" ASC");
            if(cursor.moveToFirst()) {
                do {
                    // The stored text is read as raw bytes and rebuilt as a String before
                    // Strings.fromBase64 reverses the encoding applied in addEvents.
                    final String eventStr = new String(cursor.getBlob(1));
                    final int rowSize = cursor.getInt(2);
                    sizeBytes += rowSize;
                    // The budget is checked before decoding, so the row that exceeds it is neither
                    // decoded nor flagged.
                    if( maxBytes != null && sizeBytes > maxBytes) {
                        MLog.d("Selected events: %d bytes", sizeBytes);
                        break;
                    }
                    final byte[] data = Strings.fromBase64(eventStr);
                    PropertyContainer props = Record.unpackObjectRecord(data);
                    Event event = Event.create(props);
                    events.add(event);
                } while (cursor.moveToNext());
                MLog.v("Selected events: %d", events.size());
                // Flags every returned event as processing 1, so repeated calls do not hand out
                // the same events until they are dropped or their flag is cleared. When no row is
                // queued, this block is skipped and an empty list is returned.
                for(Event event : events) {
                    final ContentValues cv = new ContentValues();
                    cv.put("processing", 1);
                    wDB.update(EVENTS_TABLE_NAME, cv, "identifier"+"=?", new String[]{event.getId()});
                }
            }
            cursor.close();
            wDB.setTransactionSuccessful();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            return null;
        }
        catch(Exception ex) {
            MLog.ex("Exception", ex);
            return null;
        }
        finally {
            wDB.endTransaction();
        }
        return events;
    }

    /**
     * Stores one collection object through upsertCollectionObjectTx in its own transaction. All
     * failures are caught and reported as false rather than thrown.
     */
    public boolean upsertCollectionObject(String collectionId, String objectId, PropertyContainer container) throws IOException {
        assert collectionId != null;
        assert objectId != null;
        assert container != null;

        MLog.v("Persist collection %s: object %s", collectionId, objectId);
        boolean ret = true;
        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();
        try {
            upsertCollectionObjectTx(wDB, collectionId, objectId, container);
            wDB.setTransactionSuccessful();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            ret = false;
        }
        catch(Exception ex) {
            MLog.ex("Exception %s", ex);
            ret = false;
        }
        finally {
            wDB.endTransaction();
        }
        return ret;
    }

    /**
     * Deletes one collection object in its own transaction; an id that is not stored is not an
     * error and still yields true.
     */
    public boolean removeCollectionObject(String collectionId, String objectId) throws IOException {
        assert collectionId != null;
        assert objectId != null;

        MLog.v("Remove collection object %s: object %s", collectionId, objectId);
        boolean ret = true;
        SQLiteDatabase wDB = getWritableDatabase();
        wDB.beginTransaction();
        try {
            removeCollectionObjectTx(wDB, collectionId, objectId);
            wDB.setTransactionSuccessful();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            ret = false;
        }
        catch(Exception ex) {
            MLog.ex("Exception %s", ex);
            ret = false;
        }
        finally {
            wDB.endTransaction();
        }
        return ret;
    }

    /**
     * Returns a map from object id to PropertyContainer. It returns null when the collection has
     * no rows, so an empty map is never returned. Each stored value must decode to a Map because
     * it is cast for fromObjectMap; any failure, including a failed cast, is logged and makes the
     * whole result null.
     */
    public Map<String, PropertyContainer> loadCollection(String collectionId) throws IOException {
        assert collectionId != null;

        MLog.v("Load collection %s", collectionId);
        SQLiteDatabase rDB = getReadableDatabase();
        Map<String, PropertyContainer> ret = null;
        rDB.beginTransaction();
        try {
            Cursor cursor = rDB.query(COLLECTIONS_TABLE_NAME, new String[]{"id", "value"}, "collection = ?", new String[]{collectionId}, null, null, null);
            try {
                if(cursor.moveToFirst()) {
                    ret = new HashMap<String, PropertyContainer>();
                    do {
                        String objectId = cursor.getString(0);
                        final String textValue = cursor.getString(1);
                        final Object val = PropertyCodec.decodeObject(textValue);
                        PropertyContainer pc = PropertyContainer.fromObjectMap((Map)val);
                        ret.put(objectId, pc);
                    } while (cursor.moveToNext());
                }
            }finally{
                cursor.close();
            }

            rDB.setTransactionSuccessful();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            return null;
        }
        catch(Exception ex) {
            MLog.ex("Exception %s", ex);
            return null;
        }
        finally {
            rDB.endTransaction();
        }
        return ret;
    }

    /**
     * Returns the decoded object, or null when it is not stored or when reading or decoding fails.
     */
    public PropertyContainer getCollectionObject(String collectionId, String objectId) throws IOException {
        assert collectionId != null;
        assert objectId != null;

        MLog.v("Get collection %s: object %s", collectionId, objectId);
        SQLiteDatabase rDB = getReadableDatabase();
        PropertyContainer ret = null;
        rDB.beginTransaction();
        try {
            Cursor cursor = rDB.query(COLLECTIONS_TABLE_NAME, new String[]{"value"}, "collection = ? and id = ?", new String[]{collectionId, objectId}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    final String textValue = cursor.getString(0);
                    final Object val = PropertyCodec.decodeObject(textValue);
                    ret = PropertyContainer.fromObjectMap((Map) val);
                }
            }finally{
                cursor.close();
            }
            rDB.setTransactionSuccessful();
        }
        catch(SQLiteException sqlex) {
            MLog.ex("Database exception", sqlex);
            return null;
        }
        catch(Exception ex) {
            MLog.ex("Exception %s", ex);
            return null;
        }
        finally {
            rDB.endTransaction();
        }
        return ret;
    }

    /**
     * Must run inside the caller's transaction. It uses the same count-then-insert-or-update
     * pattern as setPropertyTx and stores container.asValueMap() encoded by PropertyCodec, which
     * the collection readers decode and cast back to a Map.
     */
    void upsertCollectionObjectTx(SQLiteDatabase wDB, String collectionId, String objectId, PropertyContainer container) throws IOException {
        Cursor cursor = wDB.query(COLLECTIONS_TABLE_NAME, new String[]{"count(*)"}, "collection = ? and id = ?", new String[]{collectionId, objectId}, null, null, null);
        cursor.moveToFirst();
        boolean insert = cursor.getInt(0) == 0;
        cursor.close();
        ContentValues cv = new ContentValues();
        cv.put("collection", collectionId);
        cv.put("id", objectId);
        cv.put("value", PropertyCodec.encodeObject(container.asValueMap()));
        if(insert) {
            wDB.insertOrThrow(COLLECTIONS_TABLE_NAME, null, cv);
        }
        else {
            wDB.update(COLLECTIONS_TABLE_NAME, cv, "collection = ? and id = ?", new String[]{collectionId, objectId});
        }
    }

    /**
     * Must run inside the caller's transaction. Deletes the matching row, and nothing changes when
     * no row matches.
     */
    void removeCollectionObjectTx(SQLiteDatabase wDB, String collectionId, String objectId) throws IOException {
        Cursor cursor = wDB.query(COLLECTIONS_TABLE_NAME, new String[]{"count(*)"}, "collection = ? and id = ?", new String[]{collectionId, objectId}, null, null, null);
        cursor.moveToFirst();
        boolean empty = cursor.getInt(0) == 0;
        cursor.close();
        wDB.delete(COLLECTIONS_TABLE_NAME, "collection = ? and id = ?", new String[]{collectionId, objectId});
    }

}
