/*
 * Unit checks of Validation's field checks, Dbhandler's record and account queries, and
 * Encrypter's output. field() wraps a string in an EditText, and refused() asserts that a check
 * failed and left the expected error on the field. The database counts rely on each Robolectric
 * test starting with fresh app data.
 */
package in.nic.reggie.shiptracker;

import static in.nic.reggie.shiptracker.Harness.*;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// the rules that the jobs rest on: Validation, Dbhandler and Encrypter
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Validation validation = new Validation();

    private static EditText field(String text) {
        EditText field = new EditText(app());
        field.setText(text);
        return field;
    }

    /**
     * The field's text is the assertion message, so a failure shows which input was wrongly
     * accepted.
     */
    private static void refused(String error, EditText field, boolean valid) {
        assertFalse(field.getText().toString(), valid);
        assertEquals(error, field.getError().toString());
    }

    @Test
    public void dateCheckerRefusesABadShapeMonthOrDayAndAPastYear() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertTrue(validation.dateChecker(field("31-12-" + year)));
        // In order: a missing year, month 0, month 13, day 0, day 32, last year, and a non-digit
        // day.
        for (String date : new String[]{"1-2", "1-0-" + year, "1-13-" + year, "0-1-" + year, "32-1-" + year, "1-1-" + (year - 1), "1a-1-" + year}) {
            EditText field = field(date);
            refused("Enter a valid date: DD-MM-YYYY", field, validation.dateChecker(field));
        }
    }

    @Test
    public void timeVoyageAndEmptyFieldRules() {
        assertTrue(validation.timeChecker(field("23:59")));
        EditText field = field("1030");
        // "1030" has no colon and "6:3o" has a letter in it, so both fail on format. Hours above
        // 23 or minutes above 59 give "Invalid time" instead.
        refused("Invalid time format", field, validation.timeChecker(field));
        field = field("6:3o");
        refused("Invalid time format", field, validation.timeChecker(field));
        for (String time : new String[]{"25:00", "10:61"}) {
            field = field(time);
            refused("Invalid time", field, validation.timeChecker(field));
        }

        assertTrue(validation.validate_voyage(field("Arabian")));
        field = field(" Kav ");
        // Spaces are trimmed, leaving three letters, which is too short.
        refused("Length too short", field, validation.validate_voyage(field));
        field = field("Sea12");
        refused("Enter Only Characters", field, validation.validate_voyage(field));

        field = field("");
        // checkForNull returns true for an empty field and sets the error. Once there is text, it
        // returns false and clears the error.
        assertTrue(validation.checkForNull(field));
        assertEquals("Field cannot be null ", field.getError().toString());
        field.setText("7");
        assertFalse(validation.checkForNull(field));
        assertNull(field.getError());
    }

    @Test
    public void departureBeforeArrivalIsFoundByDateThenByTime() {
        // Arguments are departure date, arrival date, departure time and arrival time, and true
        // means departure comes first. The dates are compared first, so the 18th is earlier than
        // the 19th even though 20:00 is after 6:00.
        assertTrue(validation.check_departure_arrival_date("18-1-2027", "19-1-2027", "20:00", "6:00"));
        // On the same date the times decide: 5:59 is before 6:00. An equal time is not earlier,
        // and a later date wins over an earlier time.
        assertTrue(validation.check_departure_arrival_date("19-1-2027", "19-1-2027", "5:59", "6:00"));
        assertFalse(validation.check_departure_arrival_date("19-1-2027", "19-1-2027", "6:00", "6:00"));
        assertFalse(validation.check_departure_arrival_date("20-1-2027", "19-1-2027", "5:00", "6:00"));
        // An empty departure date counts as not earlier.
        assertFalse(validation.check_departure_arrival_date("", "19-1-2027", "5:00", "6:00"));
    }

    @Test
    public void recordsStayPendingUntilTheirShipIsUploadedAtTheirPort() {
        store("MV Corals", "Kavaratti", "Corals");
        store("MV Corals", "Minicoy", "Corals");
        store("MV Lagoons", "Kavaratti", "Lagoons");
        Dbhandler db = new Dbhandler(app(), "any name", null, 1);
        assertEquals(3, db.getCount());

        // Only MV Corals at Kavaratti is marked uploaded, leaving two records pending, listed in
        // order of id.
        db.update_upload("MV Corals", "Kavaratti");
        assertEquals(2, db.get_rowCount());
        ArrayList<String> pending = new ArrayList<>();
        Cursor rows = db.get_allRow();
        while (rows.moveToNext()) {
            pending.add(rows.getString(rows.getColumnIndex("ship")) + " at " + rows.getString(rows.getColumnIndex("location")));
        }
        assertEquals(Arrays.asList("MV Corals at Minicoy", "MV Lagoons at Kavaratti"), pending);
        // The arrival date and time come out joined by ":" as Dbhandler stored them.
        assertTrue(db.getTableAsString("track_entry").contains("arrival_expected: 19-1-" + YEAR + ":6:30\n"));
    }

    @Test
    public void checkDataGivesTheLatestRecordOfTheShipAtThePortAndOfTheVoyageWhenGiven() {
        store("MV Corals", "Kavaratti", "Corals");
        store("MV Corals", "Kavaratti", "Reef");
        Dbhandler db = new Dbhandler(app(), null, null, 1);
        // Without a voyage the newer record, Reef, is returned. Naming Corals picks the older one,
        // and a port with no record gives an empty map.
        assertEquals("Reef", db.checkData("MV Corals", "Kavaratti", "").get("voyage"));
        assertEquals("Corals", db.checkData("MV Corals", "Kavaratti", "Corals").get("voyage"));
        assertTrue(db.checkData("MV Corals", "Minicoy", "").isEmpty());
    }

    @Test
    public void accountsAreStoredOnceAndCheckedByPassword() {
        Dbhandler db = new Dbhandler(app(), null, null, 1);
        db.filluserdetails();
        db.filluserdetails();
        // Seeding twice still leaves 14 accounts, because of INSERT OR IGNORE on the primary key.
        assertEquals(14, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "users"));
        assertEquals("Success", db.databasetoString("kil_asst", "kil@123"));
        assertNotEquals("Success", db.databasetoString("kil_asst", "KIL@123"));
        assertNotEquals("Success", db.databasetoString("kil", "kil@123"));
    }

    @Test
    public void encrypterGivesTheSha256DigestInHexAndRandomCharacters() throws Exception {
        // The full 64-character digest of "abc", then the same digest cut to its first 24
        // characters.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Encrypter.SHA256("abc", 64));
        assertEquals("ba7816bf8f01cfea414140de", Encrypter.SHA256("abc", 24));
        // Six characters, each a letter or a digit.
        assertTrue(Encrypter.generateRandomIV(6).matches("[A-Za-z0-9]{6}"));
    }
}
