/*
 * Stores each building model's access points in the SQLite table model_aps. One helper and one
 * BuildingApsDbInserter exist per application context, and they are made and replaced together
 * inside get, which every caller goes through. insert writes a whole batch in one transaction, and
 * getAll reads rows back in rowid order.
 */
package es.zaltaren.sdk.internal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import es.zaltaren.sdk.internal.model.BuildingApsDbInserter;

import java.util.ArrayList;
import java.util.List;

/** The access points of the buildings' positioning models (table model_aps of the SDK's database). */
public class ApsDao extends SQLiteOpenHelper {

    /**
     * Replaced together with inserter, so the inserter always wraps the current instance.
     */
    private static ApsDao instance;
    private static BuildingApsDbInserter inserter;

    private final Context context;

    private ApsDao(Context context) {
        // Opens the database file zaltaren_aps.db at schema version 1.
        super(context, "zaltaren_aps.db", null, 1);
        this.context = context;
    }

    /** The app's one inserter, so that its writes run one after the other. */
    public static synchronized BuildingApsDbInserter inserter(Context context) {
        get(context);
        // get has run just before, so the returned inserter belongs to the current instance.
        return inserter;
    }

    public static synchronized ApsDao get(Context context) {
        Context app = context.getApplicationContext();
        // The application context is compared, so activity contexts of the same app share one
        // instance; a different application context replaces both the helper and its inserter.
        if (instance == null || instance.context != app) {
            instance = new ApsDao(app);
            inserter = new BuildingApsDbInserter(instance);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No key or unique constraint exists, so inserting the same entries twice stores them
        // twice; deleteByBuilding is the way to clear a building's rows before writing them again.
        db.execSQL("CREATE TABLE model_aps (building TEXT NOT NULL, type TEXT NOT NULL, ap_id INTEGER NOT NULL)");
    }

    /**
     * Only version 1 exists, so there are no upgrade steps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void deleteByBuilding(String buildingId) {
        getWritableDatabase().delete("model_aps", "building = ?", new String[]{buildingId});
    }

    public void insert(List<ApsEntry> entries) {
        SQLiteDatabase db = getWritableDatabase();
        // Within one transaction the batch is all or nothing: insertOrThrow throws on a failed
        // row, and endTransaction without setTransactionSuccessful rolls back every row of the
        // batch.
        db.beginTransaction();
        try {
            for (ApsEntry entry : entries) {
                ContentValues row = new ContentValues();
                row.put("building", entry.buildingIdentifier);
                row.put("type", entry.type);
                row.put("ap_id", entry.id);
                db.insertOrThrow("model_aps", null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<ApsEntry> getAll() {
        List<ApsEntry> all = new ArrayList<>();
        // Ordering by rowid returns rows in insertion order; try-with-resources closes the cursor
        // even when reading throws.
        try (Cursor rows = getReadableDatabase().query("model_aps", new String[]{"building", "type", "ap_id"},
                null, null, null, null, "rowid")) {
            while (rows.moveToNext()) {
                // Indexes 0, 1 and 2 follow the column order of the projection above.
                all.add(new ApsEntry(rows.getString(0), rows.getString(1), rows.getLong(2)));
            }
        }
        return all;
    }
}
