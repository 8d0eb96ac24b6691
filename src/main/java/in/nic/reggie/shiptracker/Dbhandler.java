/*
 * Keeps the app's SQLite store: a users table of port accounts and a track_entry table of ship
 * records, each with an uploaded flag. filluserdetails seeds the accounts and databasetoString
 * checks a login against them. insertTrackData adds a record as pending and checkData reads back
 * the newest matching one. get_allRow and getCount hand the pending records to the uploaders, and
 * update_upload marks them sent. Both tables are created by onCreate the first time
 * SQLiteOpenHelper opens the file.
 */
package in.nic.reggie.shiptracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Hashtable;

public class Dbhandler extends SQLiteOpenHelper {

    // one database file for the whole app, whatever name a caller passes: the services read what Entry stored
    private static final String DATABASE_NAME = "shiptracker.db";

    // the port accounts of MainActivity.checkDatabase; the initial password of each is its first three letters and "@123"
    private static final String[] USERS = {"kav_asst", "min_asst", "ami_asst", "kal_asst", "and_asst", "che_asst", "kad_asst",
            "kil_asst", "agt_asst", "bit_asst", "ban_asst", "koc_asst", "bey_asst", "man_asst"};

    /**
     * The name argument is never used. Every instance opens the same file, so tests that pass null
     * or "any name" see the same tables.
     */
    public Dbhandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // username is the primary key, so the INSERT OR IGNORE in filluserdetails keeps the first
        // row of an account and drops any repeat.
        db.execSQL("CREATE TABLE users (username TEXT PRIMARY KEY, password TEXT)");
        // AUTOINCREMENT ids only grow, which is what checkData (newest first) and get_allRow
        // (oldest first) order by. Counts and weights are TEXT and come back as strings such as
        // "3.5". uploaded defaults to 0, so every new row starts pending.
        db.execSQL("CREATE TABLE track_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT, ship TEXT, location TEXT,"
                + " voyage TEXT, passenger_in TEXT, passenger_out TEXT, cargo_in_packets TEXT, cargo_in_weights TEXT,"
                + " cargo_out_packets TEXT, cargo_out_weights TEXT, arrival_expected TEXT, arrival_actual TEXT,"
                + " departure_expected TEXT, departure_actual TEXT, uploaded INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Can be called on each start: after two calls the table still holds 14 rows. The password is
     * derived from the name, e.g. "kil_asst" gives "kil@123".
     */
    public void filluserdetails() {
        SQLiteDatabase db = getWritableDatabase();
        for (String user : USERS) {
            db.execSQL("INSERT OR IGNORE INTO users (username, password) VALUES (?, ?)", new Object[]{user, user.substring(0, 3) + "@123"});
        }
    }

    /**
     * Both values are bound as parameters and must match exactly. SQLite's default TEXT comparison
     * is case-sensitive, so "KIL@123" fails and so does the bare "kil".
     */
    public String databasetoString(String username, String password) {
        long found = DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM users WHERE username = ? AND password = ?", new String[]{username, password});
        return found > 0 ? "Success" : "Failure";
    }

    // each date and its time are stored joined by ":", as Entry and the uploaders split them
    public void insertTrackData(String user, String ship, String location, String voyage,
                                String departure_date_expected, String arrival_date_expected,
                                String departure_time_expected, String arrival_time_expected,
                                String departure_date_actual, String arrival_date_actual,
                                String departure_time_actual, String arrival_time_actual,
                                String cargo_in_packets, String cargo_in_weights,
                                String cargo_out_packets, String cargo_out_weights,
                                String passenger_in, String passenger_out) {
        ContentValues values = new ContentValues();
        values.put("user", user);
        values.put("ship", ship);
        values.put("location", location);
        values.put("voyage", voyage);
        values.put("passenger_in", passenger_in);
        values.put("passenger_out", passenger_out);
        values.put("cargo_in_packets", cargo_in_packets);
        values.put("cargo_in_weights", cargo_in_weights);
        values.put("cargo_out_packets", cargo_out_packets);
        values.put("cargo_out_weights", cargo_out_weights);
        // Example: "19-1-2027" and "6:30" are stored as "19-1-2027:6:30". The signature lists
        // departure before arrival, so callers must keep that order.
        values.put("arrival_expected", arrival_date_expected + ":" + arrival_time_expected);
        values.put("arrival_actual", arrival_date_actual + ":" + arrival_time_actual);
        values.put("departure_expected", departure_date_expected + ":" + departure_time_expected);
        values.put("departure_actual", departure_date_actual + ":" + departure_time_actual);
        // uploaded is left out, so the column default of 0 marks the row pending.
        getWritableDatabase().insert("track_entry", null, values);
    }

    // the latest record of the ship at the port (and of the voyage, when one is given); empty when there is none
    public Hashtable<String, String> checkData(String ship, String location, String voyage) {
        Hashtable<String, String> record = new Hashtable<>();
        // A null or empty voyage drops the voyage condition, so the query matches on ship and port
        // alone.
        boolean byVoyage = voyage != null && !voyage.isEmpty();
        // Sorting by _id descending with a limit of 1 picks the newest row. With records of voyage
        // "Corals" and then "Reef" for the same ship and port, no voyage gives "Reef" and voyage
        // "Corals" gives "Corals".
        Cursor cursor = getReadableDatabase().query("track_entry", null, "ship = ? AND location = ?" + (byVoyage ? " AND voyage = ?" : ""),
                byVoyage ? new String[]{ship, location, voyage} : new String[]{ship, location}, null, null, "_id DESC", "1");
        if (cursor.moveToFirst()) {
            for (String name : cursor.getColumnNames()) {
                String value = cursor.getString(cursor.getColumnIndex(name));
                // Hashtable throws on null values, so null columns are left out of the map instead
                // of being stored.
                if (value != null) {
                    record.put(name, value);
                }
            }
        }
        cursor.close();
        return record;
    }

    // how many records are not yet uploaded
    public int getCount() {
        // Counts only the rows whose uploaded flag is still 0, and narrows the long to an int.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "track_entry", "uploaded = 0");
    }

    /**
     * Another name for getCount, giving the same pending count.
     */
    public int get_rowCount() {
        return getCount();
    }

    /**
     * Oldest pending record first. The caller owns the returned cursor and must close it.
     */
    public Cursor get_allRow() {
        return getReadableDatabase().query("track_entry", null, "uploaded = 0", null, null, null, "_id");
    }

    /**
     * Marks every pending record of that ship at that port, not just one. Records of the same ship
     * at other ports stay pending.
     */
    public void update_upload(String ship, String location) {
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        getWritableDatabase().update("track_entry", values, "ship = ? AND location = ? AND uploaded = 0", new String[]{ship, location});
    }

    /**
     * Writes each column of each row as "name: value" on its own line, with rows following one
     * another without a separator. A null value is printed as "null" by StringBuilder.
     */
    public String getTableAsString(String tableName) {
        StringBuilder table = new StringBuilder();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + tableName, null);
        while (cursor.moveToNext()) {
            for (String name : cursor.getColumnNames()) {
                table.append(name).append(": ").append(cursor.getString(cursor.getColumnIndex(name))).append("\n");
            }
        }
        cursor.close();
        return table.toString();
    }
}
