/*
 * Uploads stored ship visit rows to a port web server from a background thread owned by a sticky
 * Service. onStartCommand takes the device IMEI from the intent and starts that thread unless one
 * is still alive. The thread walks a cursor from get_allRow(), copies each row's columns into the
 * shared fields and sends them as a URL query. On a success reply it calls update_upload and
 * counts the row down, stopping the service at zero. After a full pass with rows left, or while no
 * network is up, it sleeps 30 seconds before retrying; onDestroy clears the running flag and
 * interrupts the thread.
 */
package in.nic.reggie.shiptracker;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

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

public class Uploading_Service2 extends Service {

    /**
     * Shared by the upload thread and onDestroy. It is cleared when the success countdown reaches
     * zero or the service is destroyed, and both the outer while and the row loop test it, so the
     * thread exits after its current step.
     */
    Boolean running=true;
    /**
     * Scratch fields for the row being sent, overwritten column by column and never reset between
     * rows.
     */
    String user_id,voyage,passenger_in,passenger_out,cargo_packets_out,cargo_weights_out;
    String cargo_packets_in,cargo_weights_in,arrival_date_actual,arrival_time_actual,arrival_date_expected,arrival_time_expected;
    String departure_date_actual,departure_time_actual,departure_date_expected,departure_time_expected,ship
            ,location,island_code;
    /**
     * Kept in a field so that the reload after each pass and the finally block act on the same
     * cursor.
     */
    Cursor allRows;
    Thread thread;
    /**
     * Empty until an intent supplies one. getStringExtra gives null when the intent has no imei
     * extra, and encode then sends the text null.
     */
    String imei="";

    @Nullable
    String url;

        /**
         * Built with the service as its context when the instance is created; the upload thread
         * uses it and onDestroy closes it.
         */
        Dbhandler db=new Dbhandler(this,null,null,1);

    private boolean isNetworkAvailable() {
        /*
        this method returns true if the network is available and false otherwise.
         */
        ConnectivityManager conMgr=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo=conMgr.getActiveNetworkInfo();

        return networkInfo != null && networkInfo
                .isConnectedOrConnecting();
    }

    private static String encode(String value) {
        try {
            // String.valueOf turns a null field into the text "null" instead of throwing.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding is refused.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("sericeeeee", "onStartCommand Started");
        // A START_STICKY restart can deliver a null intent; imei then keeps its current value,
        // which is the empty string on a newly created instance.
        if(intent!=null)
        {
            imei=intent.getStringExtra("imei");
        }

        // The whole upload loop runs off the main thread because the HTTP calls below block.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // count starts as the number of rows in this cursor. Each success lowers it,
                    // and it is refreshed from a new cursor after every full pass.
                    allRows=db.get_allRow();
                    int count = allRows.getCount();
                    // Since count changes only on success or after a full pass, a pass with
                    // failures keeps this loop going.
                    while (count > 0 && running) {
                        // Without a network the else branch sleeps and then tries the same cursor
                        // again.
                        if (isNetworkAvailable()) {
                            if (allRows.moveToFirst()) {
                                String[] columnNames = allRows.getColumnNames();
                                do {
                                    for (String name : columnNames) {
                                        if (name.equals("user")) {
                                            user_id = allRows.getString(allRows.getColumnIndex(name));
                                        }
                                        if (name.equals("ship")) {
                                            ship = allRows.getString(allRows.getColumnIndex(name));
                                        }

                                        if (name.equals("location")) {
                                            location = allRows.getString(allRows.getColumnIndex(name));
                                        }


                                        if (name.equals("voyage")) {
                                            voyage = allRows.getString(allRows.getColumnIndex(name));
                                        }

                                        // The island code comes from the location name: Kavaratti
                                        // gives 01 and Agatti gives 02. Any other name keeps the
                                        // code from an earlier row, or null on the first row,
                                        // which is sent as the text null.
                                        if (name.equals("location")) {
                                            if (allRows.getString(allRows.getColumnIndex(name)).equals("Kavaratti")) {
                                                island_code = "01";
                                            }

                                            if (allRows.getString(allRows.getColumnIndex(name)).equals("Agatti")) {
                                                island_code = "02";
                                            }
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
                                        // Same date:hours:minutes layout as in UploadingService:
                                        // "03-01-2021:09:45" gives the date "03-01-2021" and the
                                        // time "09:45".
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


                                    // Unlike UploadingService, this URL also carries the IMEI and
                                    // the island code taken from the location.
                                    String url = "http://port.example/shipping/Android_Shipdetailsall.aspx?userId=" + encode(user_id) + "&imei=" + encode(imei)
                                            + "&voyage=" + encode(voyage) + "&islCode=" + encode(island_code)
                                            + "&passengerIn=" + encode(passenger_in) + "&passengerOut="
                                            + encode(passenger_out) + "&cargoPacketsIn" + "=" + encode(cargo_packets_in)
                                            + "&cargoPacketsOut=" + encode(cargo_packets_out) + "&cargoWeightIn=" + encode(cargo_weights_in)
                                            + "&cargoWeightOut=" + encode(cargo_weights_out) + "&actArrival=" + encode(arrival_date_actual + "-" + arrival_time_actual) + "&exptArrival=" + encode(arrival_date_expected + "-" +
                                            arrival_time_expected)
                                            + "&actDeparture=" + encode(departure_date_actual + "-" + departure_time_actual) + "&exptDeparture="
                                            + encode(departure_date_expected + "-" + departure_time_expected)
                                            + "&chk_string=CHECK_STRING_PLACEHOLDER";
                                    {
                                        // The network is rechecked for each row because it can
                                        // drop during a pass.
                                        if (isNetworkAvailable()) {


                                            try {
                                                // A new client is built per row with 30-second
                                                // connect and read timeouts; a timeout throws into
                                                // the outer catch, and no UI is involved here.
                                                OkHttpClient client = new OkHttpClient();
                                                client.setConnectTimeout(30000, TimeUnit.MILLISECONDS);

                                                client.setReadTimeout(30, TimeUnit.SECONDS);
                                                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                                                String json = "json";
                                                // The body is the literal text json; the row data
                                                // goes in the URL query.
                                                RequestBody body = RequestBody.create(JSON, json);
                                                Request request = new Request.Builder().url(url).post(body).build();
                                                Response response = client.newCall(request).execute();
                                                String result = response.body().string();
                                                JSONObject jsonObject1 = null;
                                                JSONArray jsonArray = null;

                                                try {
                                                    jsonObject1 = new JSONObject(result);
                                                    try {

                                                        // If the key is missing, jsonArray stays null. The
                                                        // getJSONObject call below then throws something
                                                        // other than JSONException, so the outer catch takes
                                                        // it and the row is skipped.
                                                        jsonArray = jsonObject1.getJSONArray("Ship Details");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    try {
                                                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                                                        if (jsonObject.has("Message")) {

                                                            String message = jsonObject.getString("Message");
                                                            // Success is judged only by this substring; the
                                                            // count then drops by one so the thread knows when
                                                            // every row it counted has been accepted.
                                                            if (message.contains("Details updated succesfully")) {
                                                                db.update_upload(ship, location);
                                                                System.out.println("The data has been successfully updated from the background with ship " + ship + "and location " + location);
                                                                System.out.println("The table content is" + db.getTableAsString("track_entry"));
                                                                System.out.println("The number of rows in the table is " + count);
                                                                // Example: three rows at the start give count 3.
                                                                // After three success replies it reaches 0, running
                                                                // turns false, the row loop stops, and stopSelf ends
                                                                // the service, which leads to onDestroy.
                                                                count=count-1;
                                                                if (count <= 0) {
                                                                    running = false;
                                                                    stopSelf();
                                                                }
                                                            }

                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }


                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    // Inside the do-while, continue jumps to the running
                                                    // && moveToNext condition, so a reply that is not a
                                                    // JSON object moves on to the next row.
                                                    continue;
                                                }


                                            } catch (Exception e) {
                                                // Network and I/O failures are only logged, and
                                                // update_upload is not called for the row.
                                                e.printStackTrace();
                                            }

                                        }
                                    }
                                } while (running && allRows.moveToNext());
                                // what the portal did not take is sent again from a fresh cursor, after a wait
                                if (running) {
                                    // The old cursor is closed before it is replaced, so only one
                                    // stays open. The new count decides whether the outer while
                                    // runs again, and a pass that leaves no rows ends the thread.
                                    allRows.close();
                                    allRows = db.get_allRow();
                                    count = allRows.getCount();
                                    if (count > 0) {
                                        try {
                                            // If onDestroy interrupts this sleep it ends early,
                                            // and the outer while then finds running already
                                            // false.
                                            Thread.sleep(30 * 1000,0);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } else {
                            try {
                                // Without a network the thread waits 30 seconds and checks again;
                                // the cursor is not reloaded on this path.
                                Thread.sleep(30 * 1000,0);
                            } catch (InterruptedException e) {

                                e.printStackTrace();
                            }
                        }
                    }
                }
                finally {
                    // Closes whichever cursor is current, also when an exception escapes the loop.
                    allRows.close();
                }
            }
        };
        // one upload thread at a time: a second start finds it running
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(r);
            thread.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed. It then calls
        // onStartCommand again, possibly with a null intent, and that call starts a new thread.
        return START_STICKY;
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // running is cleared before the interrupt so that the woken thread finds the flag already
        // false.
        running=false;
        if (thread != null) {
            thread.interrupt();
        }
        db.close();
        System.out.println("The thread has stopped!!!!!");
    }
}
