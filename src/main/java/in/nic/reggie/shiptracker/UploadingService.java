/*
 * Sends each locally stored ship visit row to a port web server, one HTTP request per row, from an
 * IntentService worker thread. onHandleIntent repeats while Dbhandler.getCount() is non-zero: with
 * a network up it walks every row of get_allRow(), copies the columns into the shared fields,
 * builds a query URL from them and posts it, then reads the JSON reply. A reply whose message
 * reports success leads to update_upload(ship, location). After each pass the database is closed
 * and, if rows remain, the worker sleeps 30 seconds before trying again.
 */
package in.nic.reggie.shiptracker;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadingService extends IntentService {

    /**
     * Created with the service as its context when the instance is built; the worker loop reads it
     * and closes it after every pass.
     */
    Dbhandler db=new Dbhandler(this,null,null,1);
    /**
     * Scratch fields for the row being sent. They are overwritten column by column and never
     * cleared, so a column missing from a row leaves the previous row's value in place.
     */
    String user_id,voyage,passenger_in,passenger_out,cargo_packets_out,cargo_weights_out;
    String cargo_packets_in,cargo_weights_in,arrival_date_actual,arrival_time_actual,arrival_date_expected,arrival_time_expected;
    String departure_date_actual,departure_time_actual,departure_date_expected,departure_time_expected,url,ship
            ,location,island_code;

    /**
     * IntentService uses this name for its single worker thread, and every start intent is queued
     * to that thread in turn.
     */
    public UploadingService(){
        super("ship_tracker");
    }

    private static String encode(String value) {
        try {
            // String.valueOf turns a null field into the text "null" before encoding, so a missing
            // value reaches the server as that word instead of throwing.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo=conMgr.getActiveNetworkInfo();

        // A network that is still connecting counts as available, so a request can start before
        // the link works and then fail into the Bad Network handler.
        return networkInfo != null && networkInfo
                .isConnectedOrConnecting();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // IntentService stops itself once every queued intent is handled, so this toast appears
        // after the upload loop has returned.
        Toast.makeText(getApplicationContext(),"Service Stopped",Toast.LENGTH_LONG).show();
        Log.d("Ship trakcer","Service has stopped");

    }

    @Override
    public void onStart(Intent intent,int startid){
        // super.onStart hands the intent to the worker queue; the toast itself is shown from the
        // main thread.
        super.onStart(intent,startid);
        Toast.makeText(getApplicationContext(),"Service Started",Toast.LENGTH_LONG).show();

    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("Ship trakcer","Service is running");
        // The row count is read again on every pass, so the method returns only when getCount
        // reports zero; without a network a pass does nothing but close and wait.
        while(db.getCount()!=0) {
            if(isNetworkAvailable()) {
                Cursor allRows = db.get_allRow();
                if (allRows.moveToFirst()) {
                    String[] columnNames = allRows.getColumnNames();
                    do {
                        // Columns are matched by name, not by position, so their order in the
                        // table does not matter and unlisted names are ignored.
                        for (String name : columnNames) {
                            if (name.equals("user")) {
                                user_id = allRows.getString(allRows.getColumnIndex(name));

                            }

                            if (name.equals("voyage")) {
                                voyage = allRows.getString(allRows.getColumnIndex(name));
                            }

                            if (name.equals("ship")) {
                                ship = allRows.getString(allRows.getColumnIndex(name));
                            }

                            if (name.equals("location")) {
                                location = allRows.getString(allRows.getColumnIndex(name));
                            }

                            if (name.equals("passenger_in")) {
                                passenger_in = allRows.getString(allRows.getColumnIndex(name));
                            }

                            if (name.equals("passenger_out")) {
                                passenger_out = allRows.getString(allRows.getColumnIndex(name));
                            }

                            if (name.equals("cargo_out_packets")) {
                                cargo_packets_out = allRows.getString(allRows.getColumnIndex(name));
                            }

                            if (name.equals("cargo_out_weights")) {
                                cargo_weights_out = allRows.getString(allRows.getColumnIndex(name));
                            }

                            if (name.equals("cargo_in_packets")) {
                                cargo_packets_in = allRows.getString(allRows.getColumnIndex(name));
                            }

                            if (name.equals("cargo_in_weights")) {
                                cargo_weights_in = allRows.getString(allRows.getColumnIndex(name));
                            }
                            // The stored value is laid out as date:hours:minutes. For example
                            // "12-05-2020:14:30" splits into "12-05-2020", "14" and "30", giving
                            // the date "12-05-2020" and the time "14:30". A value with only two
                            // parts leaves words[2] null, and the time becomes "14:null".
                            if (name.equals("arrival_expected")) {
                                String temp = allRows.getString(allRows.getColumnIndex(name));
                                String[] words = new String[4];
                                int index = 0;
                                String[] items = temp.split(":");
                                for (String item : items) {
                                    words[index] = item;
                                    index = index + 1;
                                }

                                arrival_date_expected = words[0];
                                arrival_time_expected = words[1] + ":" + words[2];

                            }
                            // Same date:hours:minutes split as arrival_expected.
                            if (name.equals("arrival_actual")) {
                                String temp = allRows.getString(allRows.getColumnIndex(name));
                                String[] words = new String[4];
                                int index = 0;
                                String[] items = temp.split(":");
                                for (String item : items) {
                                    words[index] = item;
                                    index = index + 1;
                                }
                                arrival_date_actual = words[0];
                                arrival_time_actual = words[1] + ":" + words[2];

                            }

                            if (name.equals("departure_expected")) {
                                String temp = allRows.getString(allRows.getColumnIndex(name));
                                String[] words = new String[4];
                                int index = 0;
                                String[] items = temp.split(":");
                                for (String item : items) {
                                    words[index] = item;
                                    index = index + 1;
                                }

                                departure_date_expected = words[0];
                                departure_time_expected = words[1] + ":" + words[2];

                            }

                            if (name.equals("departure_actual")) {
                                String temp = allRows.getString(allRows.getColumnIndex(name));
                                String[] words = new String[4];
                                int index = 0;
                                String[] items = temp.split(":");
                                for (String item : items) {
                                    words[index] = item;
                                    index = index + 1;
                                }
                                departure_date_actual = words[0];
                                departure_time_actual = words[1] + ":" + words[2];

                            }
                        }

                            // Every row value travels in the query string, each URL-encoded; the
                            // island code is fixed at 04 here and a fixed chk_string is appended.
                            // Date and time are joined with a dash, so "12-05-2020" and "14:30"
                            // are sent as "12-05-2020-14:30" before encoding.
                            String url = "http://port.example/shipping/Android_Shipdetailsall.aspx?userId=" + encode(user_id)
                                    + "&voyage=" + encode(voyage) + "&islCode=04"
                                    + "&passengerIn=" + encode(passenger_in) + "&passengerOut="
                                    + encode(passenger_out) + "&cargoPacketsIn" + "=" + encode(cargo_packets_in)
                                    + "&cargoPacketsOut=" + encode(cargo_packets_out) + "&cargoWeightIn=" + encode(cargo_weights_in)
                                    + "&cargoWeightOut=" + encode(cargo_weights_out) + "&actArrival=" + encode(arrival_date_actual + "-" + arrival_time_actual) + "&exptArrival=" + encode(arrival_date_expected + "-" +
                                    arrival_time_expected)
                                    + "&actDeparture=" + encode(departure_date_actual + "-" + departure_time_actual) + "&exptDeparture="
                                    + encode(departure_date_expected + "-" + departure_time_expected)
                                    + "&chk_string=CHECK_STRING_PLACEHOLDER";

                            {
                                // The network is checked again for each row because the link can
                                // drop during a long pass; a row skipped here gets another try on
                                // a later pass.
                                if (isNetworkAvailable()) {
                                    try {

                                        // A new client is built for each row, with 30-second
                                        // connect and read timeouts; a timeout throws and lands in
                                        // the Bad Network handler below.
                                        OkHttpClient client = new OkHttpClient();
                                        client.setConnectTimeout(30000, TimeUnit.MILLISECONDS);
                                        client.setReadTimeout(30, TimeUnit.SECONDS);
                                        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                                        String json = "json";


                                        // The body is only the literal text json. The row data
                                        // reaches the server through the URL, and the POST just
                                        // carries it.
                                        RequestBody body = RequestBody.create(JSON, json);
                                        Request request = new Request.Builder()
                                                .url(url)
                                                .post(body)
                                                .build();
                                        // execute() blocks until the reply arrives or a timeout
                                        // fires, which is acceptable because onHandleIntent never
                                        // runs on the main thread.
                                        Response response = client.newCall(request).execute();
                                        String result = response.body().string();
                                        JSONObject jsonObject1 = null;
                                        try {
                                            jsonObject1 = new JSONObject(result);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // Inside a do-while, continue jumps to the moveToNext
                                            // condition, so a reply that is not a JSON object
                                            // moves on to the next row without update_upload.
                                            continue;
                                        }
                                        JSONArray jsonArray = null;
                                        try {

                                            // The reply must hold an array under the key "Ship
                                            // Details"; only its first element is read.
                                            jsonArray = jsonObject1.getJSONArray("Ship Details");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            continue;
                                        }
                                        try {
                                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                                            if (jsonObject.has("Message")) {
                                                //this obtains the value for the message variable which is a key in the data.
                                                String message = jsonObject.getString("Message");
                                                // Success is recognised only by this substring,
                                                // spelled as the server sends it. Any other message
                                                // is still shown in the toast, but update_upload is
                                                // not called for the row.
                                                if (message.contains("Details updated succesfully")) {
                                                    db.update_upload(ship, location);
                                                }
                                                Toast.makeText(getApplicationContext(), jsonObject.getString("Message"), Toast.LENGTH_LONG).show();

                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }


                                    } catch (Exception e) {
                                        // Any failure in the request, such as a timeout or a
                                        // missing body, is reported as Bad Network, and the loop
                                        // goes on with the next row.
                                        e.printStackTrace();
                                        Toast.makeText(getApplicationContext(), "Bad Network", Toast.LENGTH_LONG).show();

                                    }

                                }
                            }
                    } while (allRows.moveToNext());
                }
                allRows.close();
            }


            db.close();
            // what is left is sent again after a wait, as Uploading_Service2 does
            if (db.getCount() != 0) {
                // The 30-second pause keeps the loop from retrying without a break while rows
                // remain, including when no network is up.
                SystemClock.sleep(30 * 1000);
            }

        }
    }
}
