/*
 * Collects one ship's voyage record for a port and checks it. The record holds expected and actual
 * arrival and departure dates and times, cargo in and out as packages or tonnes, and passenger
 * counts. A valid record is stored through Dbhandler and, when a network is up, posted to the
 * shipping portal. Choosing a ship refills the form from any stored record. submitClicked copies
 * the form into instance fields that the shipAsync task later reads to build its request, so
 * submit must set them before the task starts. onResume rebuilds the check string sent with each
 * upload.
 */
package in.nic.reggie.shiptracker;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entry extends Activity implements TimePickerDialog.OnTimeSetListener ,View.OnClickListener {

    /**
     * ship_spinner picks the ship; cargo_in_spinner and cargo_out_spinner say whether the matching
     * cargo field holds a package count or a weight.
     */
    Spinner ship_spinner,sp,cargo_out_spinner,cargo_in_spinner;
    ArrayAdapter<String> shipAdapter,dataAdapter;
    ArrayAdapter<CharSequence> adapter;
    /**
     * The *_text fields are filled by submitClicked from the trimmed form values, and shipAsync
     * reads them from a background thread to build its query. voyage stays empty until the first
     * submit, so ship lookups made before then search with an empty voyage.
     */
    String ship="",island_code,ship_code="A",location,voyage="",departure_date_expected_text,arrival_date_expected_text,departure_time_expected_text,arrival_time_expected_text,departure_date_actual_text,arrival_date_actual_text,departure_time_actual_text,arrival_time_actual_text;
    ArrayList<String> voyage_details=new ArrayList<>();


    /**
     * Holds the column values returned by db.checkData for the chosen ship, port and voyage; the
     * ship listener reads its keys to refill the form.
     */
    Hashtable<String,String>ht=new Hashtable<>();
    EditText cargo_out,cargo_in,passenger_in,passenger_out,arrival_date_actual,departure_date_actual,arrival_date_expected,departure_date_expected,arrival_time_actual,arrival_time_expected, departure_time_expected,departure_time_actual;
    Boolean valid=false,isnull,valid_date;
    /**
     * The cargo strings start at "0", and submitClicked keeps one side of each in/out pair at "0".
     * A submit whose spinner label matches neither branch leaves the previous values in place.
     */
    String cargo_in_selected,cargo_out_selected,user="demo_user",cargo_in_packets_text="0",cargo_in_weights="0",cargo_out_packets_text="0",cargo_out_weights="0",passenger_in_text,passenger_out_text,hour_append="";
    EditText voyage_edit;
    Validation validate1,validate2,validate3,validate4,validate5,validate6,validate7,validate8,validate9,validate10;
    Dbhandler db;
    TextView port_name;
    Spinner voyage_spinner;
    int day,month,year,hours,minutes;
    /**
     * chk_String is rebuilt on every onResume and sent as the chk_string query parameter. It stays
     * empty if the first build fails.
     */
    String imei="",chk_String="";
    private JobScheduler myjob;
    private int job_id = 200;

    /**
     * key and iv are joined around the random part to form the hash input in onResume.
     */
    private static String key = "KEY_PLACEHOLDER";
    private static String iv = "IV_PLACEHOLDER";

    /**
     * String.valueOf turns a null value into the text "null" before encoding. URLEncoder uses form
     * encoding, so a space becomes "+".
     */
    private static String enc(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }





    /**
     * Returns true only when an active network exists and is connected or connecting. A null
     * active network means no network, so the upload is skipped.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A fresh random part is hashed together with key and iv on each resume. Its plain
            // text is then spliced into the hash so the receiver can read it back. For a
            // 64-character hash and a 6-character random part, the result is 70 characters: 24
            // hash characters, the 6 random ones, then the last 40 hash characters. If the hash is
            // shorter than 64 characters, substring throws, the exception is caught, and
            // chk_String keeps the unspliced hash.
            String rn = Encrypter.generateRandomIV(6);
            chk_String = Encrypter.SHA256(key+rn+iv, 64);

            // the random part is spliced into the hash after its first 24 characters
            chk_String = chk_String.substring(0, 24) + rn + chk_String.substring(24, 64);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.study3);



        // Ship names come from R.array.ship_list. The listener below reads the parallel
        // R.array.ship_codes by the same position, so both arrays must keep the same order and
        // length.
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.ship_list, android.R.layout.simple_list_item_1);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ship_spinner=findViewById(R.id.ship_spinner);
        ship_spinner.setAdapter(adapter);
        voyage_edit=findViewById(R.id.voyage);
        // The single Dbhandler instance is used for lookups on ship selection and for inserts,
        // counts and upload marking.
        db=new Dbhandler(this,null,null,1);




        validate1=new Validation();
        validate2=new Validation();
        validate3=new Validation();
        validate4=new Validation();
        validate5=new Validation();
        validate6=new Validation();
        validate7=new Validation();
        validate8=new Validation();
        validate9=new Validation();
        validate10=new Validation();
        port_name=findViewById(R.id.location);


        arrival_date_expected=findViewById(R.id.arrival_date_expected);
        departure_date_expected=findViewById(R.id.departure_date_expected);
        arrival_time_expected=findViewById(R.id.arrival_time_expected);
        departure_time_expected=findViewById(R.id.departure_time_expected);

        arrival_date_actual=findViewById(R.id.arrival_date_actual);
        departure_date_actual=findViewById(R.id.departure_date_actual);
        arrival_time_actual=findViewById(R.id.arrival_time_actual);
        departure_time_actual=findViewById(R.id.departure_time_actual);





        cargo_in = findViewById(R.id.cargo_in_field);
        cargo_out = findViewById(R.id.cargo_out_field);
        passenger_in=findViewById(R.id.passenger_in);
        passenger_out=findViewById(R.id.passenger_out);

        arrival_date_actual.setOnClickListener(this);
        departure_date_actual.setOnClickListener(this);
        arrival_time_actual.setOnClickListener(this);
        departure_time_actual.setOnClickListener(this);
        arrival_date_expected.setOnClickListener(this);
        departure_date_expected.setOnClickListener(this);
        arrival_time_expected.setOnClickListener(this);
        departure_time_expected.setOnClickListener(this);

        // Today's year, month and day are kept in fields and seed every DatePickerDialog opened
        // from onClick.
        final Calendar c=Calendar.getInstance();
        year=c.get(Calendar.YEAR);
        month=c.get(Calendar.MONTH);
        day=c.get(Calendar.DAY_OF_MONTH);

        // The launching intent must supply location, island_code, imei and user. location is also
        // shown in port_name and used as the port key for database lookups and upload marking.
        Bundle bundle = getIntent().getExtras();
        location=bundle.getString("location");
        island_code=bundle.getString("island_code");
        imei=bundle.getString("imei");
        port_name.setText(location);
        user=bundle.getString("user");

        // Both cargo spinners share this one adapter, so they offer the same categories in the
        // same positions.
        final ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,R.array.cargo_category, android.R.layout.simple_list_item_1);

        this.adapter = ArrayAdapter.createFromResource(this,R.array.fruit_array, android.R.layout.simple_spinner_item);
        this.adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        shipAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        shipAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);

        dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,new ArrayList<String>());
        dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);



        cargo_out_spinner = findViewById(R.id.cargo_out_spinner);
        cargo_in_spinner = findViewById(R.id.cargo_in_spinner);

        cargo_in_spinner.setAdapter(adapter2);
        // The chosen label is kept in cargo_in_selected. submitClicked compares it against
        // "Packages" and "Weight(in tonnes)" to decide which cargo_in column gets the text.
        cargo_in_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> adapter ,
                                       final View v, int i, long lng) {
                cargo_in_selected = cargo_in_spinner.getSelectedItem().toString();
            }

            public void onNothingSelected(AdapterView<?> adapterView) { } });

        cargo_out_spinner.setAdapter(adapter2);
        // Works like the cargo_in listener but feeds cargo_out_selected, which routes the
        // cargo_out text in submitClicked.
        cargo_out_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> adapter ,
                                       final View v, int i, long lng) {
                cargo_out_selected = cargo_out_spinner.getSelectedItem().toString();
            }

            public void onNothingSelected(AdapterView<?> adapterView) { } });



        ship_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            // On each ship choice the form is refilled from the stored record for that ship, port
            // and current voyage, or cleared when no record is found.
            public void onItemSelected(AdapterView<?> adapter , final View v, final int position, long lng) {
                ship = ship_spinner.getSelectedItem().toString();

                String[] ship_codes=getResources().getStringArray(R.array.ship_codes);
                // The position indexes the parallel code array. Choosing the third ship, for
                // example, takes ship_codes[2].
                ship_code=ship_codes[position];

                ht=db.checkData(ship,location,voyage);


                String departure_date=ht.get("departure_expected");

                String departure_details[]=new String[4];


                // A stored departure_expected value is taken to mean a full record exists. The
                // other three time keys and the four cargo keys are then read without null checks.
                if(ht.get("departure_expected")!=null)
                {

                    int ix=0;
                    // Each stored timestamp is split on ":" into date, hour and minute. For
                    // example, "D:09:45" gives token 0 "D" and tokens 1 and 2, which are joined
                    // back as "09:45". The array has room for four tokens.
                    for(String tokens: departure_date.split(":"))
                    {
                        departure_details[ix]=tokens;
                        ix++;
                    }


                    departure_date_expected.setText(departure_details[0]);
                    departure_time_expected.setText(departure_details[1]+":"+departure_details[2]);



                    // departure_details is reused for the actual departure. Tokens from the
                    // expected value past the third are left in place but never read.
                    int iy=0;
                    for(String tokens: ht.get("departure_actual").split(":"))
                    {
                        departure_details[iy]=tokens;
                        iy++;
                    }

                    departure_date_actual.setText(departure_details[0]);
                    departure_time_actual.setText(departure_details[1]+":"+departure_details[2]);





                    String arrival_date=ht.get("arrival_expected");

                    String arrival_details[]=new String[4];

                    int ia=0;

                    for(String tokens: arrival_date.split(":"))
                    {
                        arrival_details[ia]=tokens;
                        ia++;
                    }

                    arrival_date_expected.setText(arrival_details[0]);
                    arrival_time_expected.setText(arrival_details[1]+":"+arrival_details[2]);



                    int iz=0;
                    for(String tokens: ht.get("arrival_actual").split(":"))
                    {
                        arrival_details[iz]=tokens;
                        iz++;
                    }
                    arrival_date_actual.setText(arrival_details[0]);
                    arrival_time_actual.setText(arrival_details[1]+":"+arrival_details[2]);



                    // A non-"0" packet count fills the field and selects spinner position 0. The
                    // weight check runs next, so if both are non-zero the weight and position 1
                    // win.
                    if(ht.get("cargo_in_packets").equals("0")==false) {

                        cargo_in.setText(ht.get("cargo_in_packets"));
                        cargo_in_spinner.setSelection(0);
                    }

                    if(ht.get("cargo_in_weights").equals("0")==false) {

                        cargo_in.setText(ht.get("cargo_in_weights"));
                        cargo_in_spinner.setSelection(1);
                    }

                    // Same rule for cargo out: packets select position 0, and a non-zero weight
                    // checked afterwards overrides with position 1.
                    if(ht.get("cargo_out_packets").equals("0")==false) {

                        cargo_out.setText(ht.get("cargo_out_packets"));
                        cargo_out_spinner.setSelection(0);
                    }

                    if(ht.get("cargo_out_weights").equals("0")==false) {

                        cargo_out.setText(ht.get("cargo_out_weights"));
                        cargo_out_spinner.setSelection(1);
                    }

                    if(ht.get("voyage")!=null)
                    {
                        voyage_edit.setText(ht.get("voyage"));
                    }

                    if(ht.get("passenger_in")!=null)
                    {
                        passenger_in.setText(ht.get("passenger_in"));

                    }
                    if(ht.get("passenger_out")!=null)
                    {
                        passenger_out.setText(ht.get("passenger_out"));
                    }

                }
                else
                {
                    // No stored record for this ship: every text field is cleared so values from
                    // the previously chosen ship are not submitted by mistake.
                    voyage_edit.setText("");
                    arrival_time_actual.setText("");
                    arrival_time_expected.setText("");
                    arrival_date_expected.setText("");
                    arrival_date_actual.setText("");
                    departure_date_expected.setText("");
                    departure_time_expected.setText("");
                    departure_time_actual.setText("");
                    departure_date_actual.setText("");
                    cargo_in.setText("");
                    cargo_out.setText("");
                    passenger_in.setText("");
                    passenger_out.setText("");
                }
            }

            // When nothing is selected the spinner is forced back to its first ship, so ship is
            // never left empty here.
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                ship_spinner.setSelection(0);
                ship = ship_spinner.getSelectedItem().toString();

            } });




    }




    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

        String time=hourOfDay+" : "+minute;

        if(timePicker.getId() == R.id.arrival_time_expected ) {
            arrival_time_expected.setText(time);
        }
        else if (timePicker.getId() == R.id.departure_time_expected)
        {
            departure_time_expected.setText(time);
        }

        else if (timePicker.getId()== R.id.departure_time_actual)
        {
            departure_time_actual.setText(time);
        }

        else if (timePicker.getId()== R.id.arrival_time_actual)
        {
            arrival_time_actual.setText(time);
        }

    }

    /**
     * Runs three independent checks: that fields are present, that times are valid, and that the
     * voyage and dates are valid. It then checks ordering, and saves and uploads only when all
     * pass.
     */
    public  void submitClicked(View view) throws ClassNotFoundException {


        // The trimmed values are stored in fields instead of locals because shipAsync reads them
        // after this method returns.
        departure_date_expected_text= String.valueOf(departure_date_expected.getText()).trim();
        arrival_date_expected_text= String.valueOf(arrival_date_expected.getText()).trim();
        departure_time_expected_text= String.valueOf(departure_time_expected.getText()).trim();
        arrival_time_expected_text= String.valueOf(arrival_time_expected.getText()).trim();

        departure_date_actual_text= String.valueOf(departure_date_actual.getText()).trim();
        arrival_date_actual_text= String.valueOf(arrival_date_actual.getText()).trim();
        departure_time_actual_text= String.valueOf(departure_time_actual.getText()).trim();
        arrival_time_actual_text= String.valueOf(arrival_time_actual.getText()).trim();

        passenger_in_text=String.valueOf(passenger_in.getText()).trim();
        passenger_out_text=String.valueOf(passenger_out.getText()).trim();

        voyage=String.valueOf(voyage_edit.getText()).trim();



        // isnull becomes true as soon as any field makes checkForNull return true. The || chain
        // stops at the first such field.
        if(!(validate1.checkForNull(voyage_edit)||validate1.checkForNull(departure_date_actual)|| validate1.checkForNull(arrival_date_actual)|| validate1.checkForNull(departure_date_expected)||validate1.checkForNull(arrival_date_expected)||validate1.checkForNull(cargo_in)||validate1.checkForNull(cargo_out)||validate1.checkForNull(passenger_in)||validate1.checkForNull(passenger_out)||validate1.checkForNull(arrival_time_actual)||validate1.checkForNull(departure_time_actual)||validate1.checkForNull(departure_time_expected)||validate1.checkForNull(arrival_time_expected)||validate1.checkForNull(cargo_in)||validate1.checkForNull(cargo_out)))
        {
            isnull=false;
        }

        else
        {
            isnull=true;
        }
        if(validate1.timeChecker(departure_time_actual)&& validate1.timeChecker(arrival_time_actual) && validate1.timeChecker(arrival_time_expected) && validate1.timeChecker(departure_time_expected))
        {
            valid_date=true;
        }
        else
        {
            valid_date=false;
        }
        // valid needs both the voyage check and all four date checks. The ordering check below can
        // still reset it.
        if(validate1.validate_voyage(voyage_edit)&&validate1.dateChecker(departure_date_actual)&&validate1.dateChecker(arrival_date_actual)&&validate1.dateChecker(departure_date_expected)&&validate1.dateChecker(arrival_date_expected))
        {
            valid=true;
        }
        else
        {
            valid=false;
        }

        System.out.println("The values right now in departure date is "+departure_date_expected.getText().toString());

        System.out.println("The values right now in departure time is "+departure_time_expected.getText().toString());

        Log.v("debug",departure_date_expected.getText().toString());

        // check_departure_arrival_date is run on the expected pair and on the actual pair. A true
        // result from either one shows the ordering message and blocks the save.
        if(validate1.check_departure_arrival_date(departure_date_expected.getText().toString(),arrival_date_expected.getText().toString(),departure_time_expected.getText().toString(),arrival_time_expected.getText().toString())||validate1.check_departure_arrival_date(departure_date_actual.getText().toString(),arrival_date_actual.getText().toString(),departure_time_actual.getText().toString(),arrival_time_actual.getText().toString())
        )
        {
            Toast.makeText(getApplicationContext(),"Departure date & time should be greater than or equal to Arrival date & time",Toast.LENGTH_LONG).show();

            valid=false;
        }




        // Nothing is stored or sent unless the date, voyage, presence and time checks all passed.
        if(valid&&!isnull&&valid_date)
        {
            Toast.makeText(this,"Validation point passed",Toast.LENGTH_LONG).show();

            // The cargo text goes into exactly one of the packets and weights columns, and the
            // other is set to "0". This mirrors how the ship listener restores the spinner from
            // whichever column is non-zero.
            if(cargo_in_selected.equals("Packages")) {
                cargo_in_packets_text = cargo_in.getText().toString().trim();
                cargo_in_weights = "0";
            }
            else if(cargo_in_selected.equals("Weight(in tonnes)"))
            {
                cargo_in_weights=cargo_in.getText().toString().trim();
                cargo_in_packets_text="0";
            }

            if(cargo_out_selected.equals("Packages")){
                cargo_out_packets_text=cargo_out.getText().toString().trim();
                cargo_out_weights="0";
            }
            else if(cargo_out_selected.equals("Weight(in tonnes)"))
            {
                cargo_out_weights=cargo_out.getText().toString().trim();
                cargo_out_packets_text="0";
            }

            // Empty voyage or ship values are replaced by "abcd" before the insert, so the stored
            // record and the later upload marking never use an empty key.
            if(voyage.equals(""))
            {

                voyage="abcd";
            }

            if(ship.equals(""))
            {
                ship="abcd";

            }
            // The record is written locally before any network attempt, so it stays stored if the
            // upload fails.
            db.insertTrackData(user,ship,location,voyage,departure_date_expected_text,arrival_date_expected_text,departure_time_expected_text,arrival_time_expected_text,departure_date_actual_text,arrival_date_actual_text,departure_time_actual_text,arrival_time_actual_text,cargo_in_packets_text,cargo_in_weights,cargo_out_packets_text,cargo_out_weights,passenger_in_text,passenger_out_text);




            // The immediate upload runs only when a connection is reported, and the task reads the
            // fields set above.
            if (isNetworkAvailable()) {
                new shipAsync(this).execute();
            }

            // schedule the periodic upload of stored records


            if(db.getCount()>=1)
            {
                db.close();
                MyTaskService.scheduleRepeat(this,imei);
            }



        }

    }




    /**
     * Each date or time field opens a picker instead of accepting typed text. Every view is tested
     * separately, but only the one that matches the tapped field acts.
     */
    @Override
    public void onClick(View view) {
        if(view==arrival_date_expected)
        {
            // Dates open at the day captured in onCreate. month is zero-based in DatePicker, hence
            // month+1. For example, day 5 with month index 2 gives "5-3-" followed by the year,
            // with no zero padding.
            DatePickerDialog datePickerDialog=new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    arrival_date_expected.setText(dayOfMonth+"-"+(month+1)+"-"+year);

                }
            },year,month,day);

            datePickerDialog.show();
        }
        if(view==arrival_date_actual)
        {
            DatePickerDialog datePickerDialog=new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    arrival_date_actual.setText(dayOfMonth+"-"+(month+1)+"-"+year);

                }
            },year,month,day);

            datePickerDialog.show();
        }

        if(view==departure_date_expected)
        {
            DatePickerDialog datePickerDialog=new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    departure_date_expected.setText(dayOfMonth+"-"+(month+1)+"-"+year);

                }
            },year,month,day);

            datePickerDialog.show();
        }

        if(view==departure_date_actual)
        {
            DatePickerDialog datePickerDialog=new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    departure_date_actual.setText(dayOfMonth+"-"+(month+1)+"-"+year);

                }
            },year,month,day);

            datePickerDialog.show();
        }

        if(view==arrival_time_actual)
        {
            // Time pickers open at the current time in 24-hour mode.
            Calendar c = Calendar.getInstance();
            hours=c.get(Calendar.HOUR_OF_DAY);
            minutes=c.get(Calendar.MINUTE);
            TimePickerDialog timePickerDialog=new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                    // Only the hour is zero-padded. 9:05 is written as "09:5" because the minute
                    // is appended unpadded.
                    if(hourOfDay<10)
                        hour_append="0";
                    else
                        hour_append="";

                    arrival_time_actual.setText(hour_append+hourOfDay+":"+minute);
                }
            },hours,minutes, true);
            timePickerDialog.show();
        }

        if(view==departure_time_actual)
        {
            Calendar c = Calendar.getInstance();
            hours=c.get(Calendar.HOUR_OF_DAY);
            minutes=c.get(Calendar.MINUTE);
            TimePickerDialog timePickerDialog=new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                    if(hourOfDay<10)
                        hour_append="0";
                    else
                        {
                        hour_append = "";
                    }
                    departure_time_actual.setText(hour_append+hourOfDay+":"+minute);
                }
            },hours,minutes, true);
            timePickerDialog.show();
        }

        if(view==arrival_time_expected)
        {
            Calendar c = Calendar.getInstance();
            hours=c.get(Calendar.HOUR_OF_DAY);
            minutes=c.get(Calendar.MINUTE);
            TimePickerDialog timePickerDialog=new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                    if(hourOfDay<10)
                        hour_append="0";
                    else {
                        hour_append = "";
                    }
                    arrival_time_expected.setText(hour_append+hourOfDay + ":" + minute);
                }
            },hours,minutes, true);
            timePickerDialog.show();
        }
        if(view==departure_time_expected)
        {
            Calendar c = Calendar.getInstance();
            hours=c.get(Calendar.HOUR_OF_DAY);
            minutes=c.get(Calendar.MINUTE);
            TimePickerDialog timePickerDialog=new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                    if(hourOfDay<10)
                        hour_append="0";
                    else {
                        hour_append = "";
                    }
                    departure_time_expected.setText(hour_append+hourOfDay + ":" + minute);
                }
            },hours,minutes, true);
            timePickerDialog.show();
        }
    }

    /**
     * Posts the submitted record to the portal off the main thread, then reports the server's
     * message and marks the record uploaded on success. It reads the activity's fields directly,
     * so submitClicked must have set them before execute.
     */
    class shipAsync extends AsyncTask<String,String,String>
    {
        ProgressDialog dialog;
        Context context;

        shipAsync(Activity activity)
        {
            context=activity;
            // Keeps the activity as its context and builds a progress dialog for it.
            dialog=new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread, so the toast can be shown directly.
            Toast.makeText(getApplicationContext(),"Please Wait..",Toast.LENGTH_LONG).show();

        }


        @Override
        protected String doInBackground(String... strings) {

            String str =null;
            try {

                // Both timeouts are 30 seconds. The POST body is the fixed text "json"; every
                // record value travels in the URL query, each one passed through enc.
                OkHttpClient client=new OkHttpClient();
                client.setConnectTimeout(30000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30, TimeUnit.SECONDS);
                RequestBody body=RequestBody.create(MediaType.parse("application/json; charset=utf-8"),"json");


                // Arrival and departure values are sent as date, "-", then time, combined from the
                // separate text fields. chk_string carries the value built in onResume.
                Request request=new Request.Builder().url("http://harbour.example/portal/shipping/Android_Shipdetailsall.aspx?userId="+enc(user)+"&imei="+enc(imei)+"&voyage="+enc(voyage)+"&islCode="+enc(island_code)+"&passengerIn="+enc(passenger_in_text)+"&passengerOut="+enc(passenger_out_text)+"&cargoPacketsIn="+enc(cargo_in_packets_text)+"&cargoPacketsOut="+enc(cargo_out_packets_text)+"&cargoWeightIn="+enc(cargo_in_weights)+"&cargoWeightOut="+enc(cargo_out_weights)+"&actArrival="+enc(arrival_date_actual_text+"-"+arrival_time_actual_text)+"&exptArrival="+enc(arrival_date_expected_text+"-"+arrival_time_expected_text)+"&actDeparture="+enc(departure_date_actual_text+"-"+departure_time_actual_text)+"&exptDeparture="+enc(departure_date_expected_text+"-"+departure_time_expected_text)+"&chk_string="+enc(chk_String)).post(body).build();
                System.out.println("http://harbour.example/portal/shipping/Android_Shipdetailsall.aspx?userId="+user+"&imei="+imei+"&voyage="+voyage+"&islCode="+island_code+"&passengerIn="+passenger_in_text+"&passengerOut="+passenger_out_text+"&cargoPacketsIn="+cargo_in_packets_text+"&cargoPacketsOut="+cargo_out_packets_text+"&cargoWeightIn="+cargo_in_weights+"&cargoWeightOut="+cargo_out_weights+"&actArrival="+arrival_date_actual_text+"-"+arrival_time_actual_text+"&exptArrival="+arrival_date_expected_text+"-"+arrival_time_expected_text+"&actDeparture="+departure_date_actual_text+"-"+departure_time_actual_text+"&exptDeparture="+departure_date_expected_text+"-"+departure_time_expected_text);

                Response response =client.newCall(request).execute();
                // The whole response body is read as a string and handed to onPostExecute.
                str=response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
                // Cancelling makes the task call onCancelled instead of onPostExecute. finish then
                // closes the activity whatever the cause of the failure.
                this.cancel(true);
                // a Toast needs the main thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),"Bad Network",Toast.LENGTH_LONG).show();
                    }
                });

                finish();

            }
            // str is still null when the call threw.
            return str;

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(getApplicationContext(),"Network is Slow ..Please try later",Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(String s) {

            // "".equals(s) is tested first because it is false for null, and the s==null test then
            // catches the null case. Either way, the activity shows "Voyage Does not exist" and
            // closes.
            if("".equals(s) || s==null  || s.length()<0 )
            {
                Toast.makeText(getApplicationContext(),"Voyage Does not exist",Toast.LENGTH_LONG).show();

                finish();

            }

            else
            {

                System.out.println("The value returned is "+s);
                JSONObject data = null;
                JSONArray array=null;
                try {

                    // A body that is not a JSON object closes the activity. A missing "Ship
                    // Details" array below only returns and leaves the activity open.
                    data=new JSONObject(s);

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    finish();
                    return;
                }


                try {
                    array=data.getJSONArray("Ship Details");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;

                }

                try {
                    // Only the first array element is read. An empty array throws a JSONException,
                    // which is caught, so no message is shown.
                    JSONObject object=array.getJSONObject(0);

                    if (object.has("Message")) {

                        // The record for this ship and port is marked uploaded only when the
                        // message contains the success text. Any message is shown as a toast
                        // either way.
                        if (object.getString("Message").contains("Details updated succesfully"))
                            db.update_upload(ship, location);
                        Toast.makeText(getApplicationContext(), object.getString("Message"), Toast.LENGTH_LONG).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
