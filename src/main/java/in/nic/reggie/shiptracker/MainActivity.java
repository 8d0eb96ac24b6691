/*
 * Login screen. On creation it asks for phone-state, network-state and internet permissions: at
 * run time on Android M and later, or by a direct check below M. Once READ_PHONE_STATE is held it
 * reads the device IMEI and sets given_request to 1. loginClicked passes the trimmed user id and
 * password to checkDatabase. checkDatabase verifies them through Dbhandler, maps the user id to
 * station values and opens Entry with those values and the IMEI, but only once given_request is 1.
 */
package in.nic.reggie.shiptracker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    EditText username;
    EditText password,arrival_time,arrival_date,departure_time,departure_date;
    Product p;
    CheckBox ck;
    Dbhandler dbhandler;
    TextView tv;
    String imei="";
    /**
     * Never assigned, so it keeps the int default 0; that is the request code passed to
     * requestPermissions and the one matched by case 0 in onRequestPermissionsResult.
     */
    int MY_PERMISSIONS_RESULTS;
    String dbString=" ";
    /**
     * Becomes 1 only after the IMEI has been read, either here on creation or in the permission
     * callback; checkDatabase leaves the screen only when it is 1.
     */
    int given_request=0;
    String chk_String ="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On M and later the permissions are requested at run time and the IMEI is read later in
        // onRequestPermissionsResult; below M they are granted at install, so it is read here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET}, MY_PERMISSIONS_RESULTS);
        }
        else {
            TelephonyManager tmd = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                imei = tmd.getDeviceId();
                given_request=1;
            }



        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        ck = findViewById(R.id.check_password);
        ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });



        // One handler is created here and used by every login attempt; checkDatabase closes it
        // only when it starts the next screen.
        dbhandler = new Dbhandler(this, null, null, 1);
        dbhandler.filluserdetails();
        tv = findViewById(R.id.display);

    }

@Override
public void onRequestPermissionsResult(int requestCode,
                                       String permissions[], int[] grantResults) {
    // Only request code 0, the default-valued MY_PERMISSIONS_RESULTS, is handled; results for any
    // other code are ignored.
    switch (requestCode) {

        case 0:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // grantResults[0] is READ_PHONE_STATE, the first permission asked for in onCreate;
                // the other two results are not examined, and the check below repeats it before
                // getDeviceId.
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {


                    return;
                }
                imei = tm.getDeviceId();
                given_request=1;

            } else {

                Toast.makeText(getApplicationContext(), "Please enable sufficient Permissions for running the app and restart. ", Toast.LENGTH_LONG).show();
            }
            return;


    }

}
    /**
     * Credentials count as valid only when dbhandler.databasetoString returns exactly "Success".
     * The station values come from a case-sensitive chain of user id comparisons. An id outside
     * the chain still reaches the result check, with location " ", island_code null and an empty
     * user string. On success Entry starts only if given_request is 1. Otherwise, or on bad
     * credentials, a toast is shown and the screen stays.
     */
    public void checkDatabase(String username, String password , Context context) throws ClassNotFoundException {
        String result=dbhandler.databasetoString(username, password);
        String location=" ";
        String island_code=null;
        String user_string = "";
        // Example: "min_asst" gives location Minicoy, island code "04" and user string "min_asst".
        if (username.equals("kav_asst") ) {
            location="Kavaratti";
            island_code="01";
            user_string="kav_asst";
        } else if (username.equals("min_asst")) {
            location="Minicoy";
            island_code="04";
            user_string="min_asst";
        }
        else if (username.equals("ami_asst")) {
            location="Amini";
            island_code="09";
            user_string="ami_asst";
        }
        else if (username.equals("kal_asst")) {
            location="Kalpeni";
            island_code="02";
            user_string="kal_asst";
        }
        else if (username.equals("and_asst")) {
            location="Andrott";
            island_code="03";
            user_string="and_asst";
        }
        else if (username.equals("che_asst")) {
            location="Chetlat";
            island_code="05";
            user_string="che_asst";
        }
        else if (username.equals("kad_asst")) {
            location="Kadmat";
            island_code="06";
            user_string="kad_asst";
        }
        else if (username.equals("kil_asst")) {
            location="Kiltan";
            island_code="07";
            user_string="kil_asst";
        }
        else if (username.equals("agt_asst")) {
            location="Agatti";
            island_code="08";
            user_string="agt_asst";
        }
        else if (username.equals("bit_asst")) {
            location = "Bitra";
            island_code="10";
            user_string="bit_asst";
        }

        else if (username.equals("ban_asst")) {
            location = "Bangaram";
            island_code="11";
            user_string="ban_asst";
        }
        else if (username.equals("koc_asst")) {
            location = "Kochi";
            island_code="12";
            user_string="koc_asst";
        }
        else if (username.equals("bey_asst")) {
            location = "Beypore";
            island_code="13";
            user_string="bey_asst";
        }
        else if (username.equals("man_asst")) {
            location = "Mangalore";
            island_code="14";
            user_string="man_asst";
        }




            if (result.equals("Success")) {

                // Entry is resolved by its full class name at run time; a ClassNotFoundException
                // propagates through loginClicked.
                Class myClass=Class.forName("in.nic.reggie.shiptracker.Entry");
                Intent i = new Intent(MainActivity.this, myClass);
                i.putExtra("location", location);
                i.putExtra("island_code", island_code);
                i.putExtra("imei", imei);
                i.putExtra("user",user_string);
                if(given_request==1) {
                    dbhandler.close();
                    startActivity(i);
                }
                else
                {
                    Toast.makeText(getApplicationContext(),"Please enable sufficient permissions and restart the app",Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(context, "Invalid user id or password", Toast.LENGTH_LONG).show();
            }


        }


    /**
     * True when an active network exists and is connected or connecting; with no active network
     * getActiveNetworkInfo gives null and the result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Both inputs are trimmed first, so " kav_asst " matches "kav_asst"; spaces inside the text
     * are kept.
     */
    public void loginClicked(View view) throws ClassNotFoundException {
        String usn = String.valueOf(username.getText());
        String psd = String.valueOf(password.getText());
        usn = usn.trim();
        psd = psd.trim();
        checkDatabase(usn, psd, MainActivity.this);


    }
}
