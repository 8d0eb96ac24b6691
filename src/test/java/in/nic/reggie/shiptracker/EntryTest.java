package in.nic.reggie.shiptracker;

import static in.nic.reggie.shiptracker.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.ShippingPortal;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    private static String text(Entry entry, int id) {
        return ((TextView) entry.findViewById(id)).getText().toString();
    }

    /**
     * Spinner selection callbacks are posted to the main looper, so the looper is idled before the
     * test reads what Entry did with the choice.
     */
    private static void select(Entry entry, int spinner, int position) {
        ((Spinner) entry.findViewById(spinner)).setSelection(position);
        idle();
    }

    // a valid record of cargo in packages and cargo out in tonnes
    private static void fill(Entry entry) {
        type(entry, R.id.voyage, "Arabian");
        type(entry, R.id.arrival_date_expected, "19-1-" + YEAR);
        type(entry, R.id.arrival_time_expected, "6:30");
        type(entry, R.id.departure_date_expected, "20-1-" + YEAR);
        type(entry, R.id.departure_time_expected, "18:0");
        type(entry, R.id.arrival_date_actual, "19-1-" + YEAR);
        type(entry, R.id.arrival_time_actual, "6:45");
        type(entry, R.id.departure_date_actual, "20-1-" + YEAR);
        type(entry, R.id.departure_time_actual, "18:15");
        type(entry, R.id.cargo_in_field, "120");
        type(entry, R.id.cargo_out_field, "3.5");
        type(entry, R.id.passenger_in, "310");
        type(entry, R.id.passenger_out, "295");
        select(entry, R.id.cargo_out_spinner, 1);
    }

    @Test
    public void choosingAShipFillsTheFormFromItsRecordAtThisPortOrClearsIt() {
        // Only the Kavaratti record should load, because kav_asst logs in at Kavaratti. The Amini
        // record is there to show that records from other ports are ignored.
        store("MV Minicoy", "Kavaratti", "Minicoy");
        store("MV Corals", "Amini", "Corals");
        Entry entry = entry("kav_asst", "kav@123");
        assertEquals("Kavaratti", text(entry, R.id.location));
        Spinner ships = entry.findViewById(R.id.ship_spinner);
        assertEquals(entry.getResources().getStringArray(R.array.ship_list).length, ships.getCount());

        // Position 4 of ship_list is MV Minicoy, and Entry pairs it with the short code MCY.
        select(entry, R.id.ship_spinner, 4);
        assertEquals("MV Minicoy", entry.ship);
        assertEquals("MCY", entry.ship_code);
        assertEquals("Minicoy", text(entry, R.id.voyage));
        assertEquals("19-1-" + YEAR, text(entry, R.id.arrival_date_expected));
        assertEquals("6:30", text(entry, R.id.arrival_time_expected));
        assertEquals("18:15", text(entry, R.id.departure_time_actual));
        assertEquals("120", text(entry, R.id.cargo_in_field));
        // The stored record holds cargo in as packets and cargo out as weight, so the unit
        // spinners come back at 0 and 1.
        assertEquals(0, ((Spinner) entry.findViewById(R.id.cargo_in_spinner)).getSelectedItemPosition());
        assertEquals("3.5", text(entry, R.id.cargo_out_field));
        assertEquals(1, ((Spinner) entry.findViewById(R.id.cargo_out_spinner)).getSelectedItemPosition());
        assertEquals("295", text(entry, R.id.passenger_out));

        // The ship at position 5 has no record at Kavaratti, so every field is cleared rather than
        // left holding the previous ship's values.
        select(entry, R.id.ship_spinner, 5);
        assertEquals("", text(entry, R.id.voyage));
        assertEquals("", text(entry, R.id.arrival_date_expected));
        assertEquals("", text(entry, R.id.cargo_out_field));
    }

    @Test
    public void dateAndTimeFieldsTakeThePickersChoice() {
        Entry entry = entry("kav_asst", "kav@123");
        for (int id : new int[]{R.id.arrival_date_expected, R.id.arrival_date_actual, R.id.departure_date_expected, R.id.departure_date_actual}) {
            entry.findViewById(id).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Calendar months count from 0, so 0 is January. The field shows the month as 1, with
            // no zero padding.
            picker.updateDate(YEAR, 0, 19);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("19-1-" + YEAR, text(entry, id));
        }
        for (int id : new int[]{R.id.arrival_time_expected, R.id.arrival_time_actual, R.id.departure_time_expected, R.id.departure_time_actual}) {
            entry.findViewById(id).performClick();
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateTime(18, 5);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // Minutes are not zero-padded, so 18:05 is written as "18:5".
            assertEquals("18:5", text(entry, id));
        }
    }

    @Test
    public void submitStoresTheRecordSendsItToThePortalAndSchedulesTheUpload() throws Exception {
        ShippingPortal portal = portal();
        try {
            Entry entry = entry("kav_asst", "kav@123");
            select(entry, R.id.ship_spinner, 2);
            fill(entry);
            click(entry, "Submit");
            // The record is already stored as pending before the request to the portal finishes.
            assertEquals(1, pending());

            finishAsyncTasks();
            Map<String, String> report = portal.reports.get(0);
            assertEquals("kav_asst", report.get("userId"));
            assertEquals(DEVICE_ID, report.get("imei"));
            assertEquals("Arabian", report.get("voyage"));
            // Kavaratti's island code is "01". The other report fields come from the fill helper.
            assertEquals("01", report.get("islCode"));
            assertEquals("120", report.get("cargoPacketsIn"));
            // Cargo in was entered as packets, so its weight is sent as "0".
            assertEquals("0", report.get("cargoWeightIn"));
            assertEquals("3.5", report.get("cargoWeightOut"));
            assertEquals("310", report.get("passengerIn"));
            // The report joins date and time with "-", while the stored record joins them with
            // ":".
            assertEquals("19-1-" + YEAR + "-6:45", report.get("actArrival"));
            assertEquals("20-1-" + YEAR + "-18:0", report.get("exptDeparture"));
            assertEquals(70, report.get("chk_string").length());
            Hashtable<String, String> stored = new Dbhandler(app(), null, null, 1).checkData("MV Arabian Sea", "Kavaratti", "Arabian");
            assertEquals("20-1-" + YEAR + ":18:15", stored.get("departure_actual"));
            // Once the portal has accepted the report, the record is marked uploaded, so nothing
            // is pending.
            assertEquals(0, pending());
            assertEquals("Details updated succesfully", ShadowToast.getTextOfLatestToast());

            // The upload service is started only after a delay, so the main looper is advanced 30
            // seconds before the started service is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            Intent task = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(MyTaskService.class.getName(), task.getComponent().getClassName());
            assertEquals(MyTaskService.GCM_REPEAT_TAG, task.getStringExtra("tag"));
            assertEquals(DEVICE_ID, task.getBundleExtra("extras").getString("imei"));
        } finally {
            portal.stop();
        }
    }

    private static void submit() throws Exception {
        Entry entry = entry("kav_asst", "kav@123");
        select(entry, R.id.ship_spinner, 2);
        fill(entry);
        click(entry, "Submit");
        finishAsyncTasks();
    }

    @Test
    public void submitKeepsTheRecordWhenThePortalCannotBeReachedOrAnswersWithoutDetails() throws Exception {
        // With the portal stopped, the proxied request fails: a "Bad Network" toast appears and
        // the record stays pending.
        portal().stop();
        submit();
        assertTrue(ShadowToast.showedToast("Bad Network"));
        assertEquals(1, pending());

        // This server answers but without any details, so the second record also stays pending,
        // giving 2.
        HttpServer server = replying("{}");
        try {
            submit();
            assertEquals(2, pending());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void submitRefusesEachWrongFieldAndStoresNothing() {
        Entry entry = entry("kav_asst", "kav@123");
        Object[][] wrong = {
                {R.id.cargo_in_field, "", "Field cannot be null "},
                {R.id.voyage, "Ship1", "Enter Only Characters"},
                {R.id.voyage, "Kav", "Length too short"},
                {R.id.arrival_date_actual, "19-13-" + YEAR, "Enter a valid date: DD-MM-YYYY"},
                {R.id.departure_time_actual, "25:10", "Invalid time"},
        };
        // Each row makes one field wrong and expects that field's error text after Submit.
        for (Object[] field : wrong) {
            // The form is refilled each round, so the only wrong field is the one the row sets.
            fill(entry);
            type(entry, (Integer) field[0], (String) field[1]);
            click(entry, "Submit");
            assertEquals(field[2], ((EditText) entry.findViewById((Integer) field[0])).getError().toString());
        }
        fill(entry);
        // Departure on the 18th is before arrival on the 19th. Every field passes its own check,
        // yet the pair is refused with a toast.
        type(entry, R.id.departure_date_expected, "18-1-" + YEAR);
        click(entry, "Submit");
        assertEquals("Departure date & time should be greater than or equal to Arrival date & time", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pending());
    }

    /**
     * Host activity for the picker fragment: it records the chosen time, and both values stay at
     * -1 until onTimeSet runs.
     */
    public static class TimeHost extends FragmentActivity implements TimePickerDialog.OnTimeSetListener {
        int hour = -1;
        int minute = -1;

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            this.hour = hourOfDay;
            this.minute = minute;
        }
    }

    @Test
    public void timePickerFragmentOpensAtNowAndHandsTheChoiceToItsActivity() {
        TimeHost host = Robolectric.buildActivity(TimeHost.class).setup().get();
        new TimePickerFragment().show(host.getSupportFragmentManager(), "time");
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), shadowOf(picker).getHourOfDay());
        picker.updateTime(7, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(7, host.hour);
        assertEquals(45, host.minute);

        FragmentActivity other = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // An activity that does not implement OnTimeSetListener makes onAttach throw
        // ClassCastException.
        assertThrows(ClassCastException.class, () -> new TimePickerFragment().onAttach(other));
    }
}
