/*
 * Uploads locally stored ship voyage records to a remote server in the background, using GCM
 * Network Manager tasks. scheduleRepeat registers a persisted periodic task whose extras carry the
 * imei string. On each run, onRunTask opens a Dbhandler and cancels the periodic task when
 * get_rowCount is zero or less; otherwise it starts voyageAsync2. That task copies the stored rows
 * into the service's shared fields in onPreExecute and sends them, with a checksum, as URL query
 * parameters in doInBackground. When the server replies with a success message, onPostExecute
 * calls db.update_upload for the ship and location.
 */
package in.nic.reggie.shiptracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;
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

public class MyTaskService extends GcmTaskService {

    /**
     * onRunTask picks its branch by comparing the incoming tag with these strings, and the cancel
     * methods find scheduled tasks by the same strings, so both places must use the same values.
     */
    public static final String GCM_ONEOFF_TAG = "oneoff|[0,0]";
    public static final String GCM_REPEAT_TAG = "repeat|[7200,1800]";

    private static final String TAG = MyTaskService.class.getSimpleName();

    /**
     * Cursor over all stored rows, opened and closed inside voyageAsync2.onPreExecute.
     */
    Cursor allRows;

    /**
     * Set when the field is initialised, then replaced with a fresh instance on each periodic run;
     * voyageAsync2 reads, updates and closes whichever instance is current at the time.
     */
    Dbhandler db = new Dbhandler(this, null, null, 1);
    /**
     * Filled column by column in onPreExecute and read by doInBackground and onPostExecute; each
     * row overwrites them, so after the loop they hold the last row's values.
     */
    String user_id;
    String ship;
    String location;
    String island_code;
    /**
     * Assigned only after scheduleRepeat has scheduled its task without throwing.
     */
    static Context context_public;
    /**
     * chk_String starts empty and keeps its last value if building a new checksum throws.
     */
    String voyage,chk_String="";

    String passenger_in,passenger_out,cargo_packets_out,cargo_weights_out,cargo_packets_in,cargo_weights_in,departure_time_actual;
    String arrival_date_expected,arrival_time_expected,arrival_date_actual,arrival_time_actual,departure_date_expected,departure_time_expected,departure_date_actual;
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json");


    private static String iv = "YOUR_CHECKSUM_IV";
    private static String key = "YOUR_CHECKSUM_KEY";
    Boolean running=true;
    /**
     * Refreshed from the task extras on every periodic run and sent as a query parameter.
     */
    String imei="";

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
    }


    /**
     * Any tag, including an unrecognised one, reports RESULT_SUCCESS. In the periodic branch the
     * result is returned before the upload finishes, because voyageAsync2 completes
     * asynchronously.
     */
    @Override
    public int onRunTask(TaskParams taskParams) {
        // A toast must be shown from the main thread, so the one-off branch posts its work to a
        // handler on the main looper.
        final Handler handler = new Handler(getMainLooper());
        Log.v(TAG, "onRunTask being run");
        if (taskParams.getTag().equals(GCM_ONEOFF_TAG)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MyTaskService.this, "ONEOFF executed",
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else if (taskParams.getTag().equals(GCM_REPEAT_TAG)) {

            db = new Dbhandler(this, null, null, 1);

            // The value comes from the extras set in scheduleRepeat; a missing key gives null,
            // which enc later sends as the text "null".
            imei = taskParams.getExtras().getString("imei");
            // nothing left to upload: stop the periodic task
            if( db.get_rowCount() <= 0)
            {
                db.close();
                cancelRepeat(this);

            }
            else {
                // execute runs onPreExecute on the calling thread before it returns, so the rows
                // are copied into the fields before db.close on the next line; doInBackground and
                // onPostExecute run later.
                new MyTaskService.voyageAsync2(MyTaskService.this).execute();
                db.close();
            }
        }
        return GcmNetworkManager.RESULT_SUCCESS;
    }


    /**
     * Schedules a single run in a window of 10 to 10 seconds from now, with any network state;
     * setUpdateCurrent replaces a pending task that has the same tag. The extras hold a fixed
     * value, and for this tag onRunTask only shows a toast.
     */
    public static void scheduleOneOff(Context context,String str) {
        Bundle c_message=new Bundle();
        c_message.putString("imei", "some budle data");
        try {
            OneoffTask oneoffTask = new OneoffTask.Builder()
                    //specify target service - must extend GcmTaskService
                    .setService(MyTaskService.class)
                    //set execution window, in seconds from now
                    .setExecutionWindow(10, 10)
                    //a unique, persistent identifier
                    .setTag(GCM_ONEOFF_TAG)
                    .setRequiredNetwork(Task.NETWORK_STATE_ANY)
                    .setRequiresCharging(false)
                    .setExtras(c_message)
                            //update current tasks
                    .setUpdateCurrent(true)
                            //create task
                    .build();
            //Schedule task with the manager
            GcmNetworkManager.getInstance(context).schedule(oneoffTask);
            Log.v(TAG, "oneoff task scheduled");
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Registers the upload task to run every 30 seconds with a 10-second flex, kept across
     * restarts, and only while a network is connected. The imei argument is placed in the extras
     * that onRunTask reads. Exceptions are logged and swallowed, so the caller gets no signal that
     * scheduling failed.
     */
    public static void scheduleRepeat(Context context,String imei) {
        Bundle c_message=new Bundle();
        c_message.putString("imei", imei);

        try {
            PeriodicTask task = new PeriodicTask.Builder()
                    //specify target service - must extend GcmTaskService
                    .setService(MyTaskService.class)
                    //repeat every 30 seconds
                    .setPeriod(30)
                            //specify how much earlier the task can be executed (in seconds)
                    .setFlex(10)
                    .setTag(GCM_REPEAT_TAG)
                    .setPersisted(true)
                            //update current tasks
                    .setUpdateCurrent(true)
                    .setExtras(c_message)
                    .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                    .setRequiresCharging(false)
                            //create task
                    .build();

            //Schedule task with the manager
            GcmNetworkManager.getInstance(context).schedule(task);
            Log.v(TAG, "repeating task scheduled");
            context_public=context;
        }
        catch(Exception e)
        {
            Log.e(TAG, "scheduling failed");
            e.printStackTrace();
        }

    }

    public static void cancelOneOff(Context context) {
        GcmNetworkManager.getInstance(context).cancelTask(GCM_ONEOFF_TAG, MyTaskService.class);
    }

    /**
     * onRunTask calls this once there are no rows left; it removes only the periodic task and
     * leaves any one-off task in place.
     */
    public static void cancelRepeat(Context context) {
        Log.e(TAG, "Cancelling repeat called");
        GcmNetworkManager.getInstance(context).cancelTask(GCM_REPEAT_TAG, MyTaskService.class);
        Log.e(TAG, "Cancelled repeat");

    }

    /**
     * Removes every task of this service, whichever tag it has.
     */
    public static void cancelAll(Context context) {
        GcmNetworkManager.getInstance(context).cancelAllTasks(MyTaskService.class);
    }

    /**
     * String.valueOf turns null into "null", so an unset field shows up as that text in the URL
     * instead of throwing. The result is UTF-8 percent-encoded for a query string; for example,
     * "10:45" becomes "10%3A45".
     */
    private static String enc(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }



    /**
     * Gathers row data on the calling thread, sends it over HTTP on a worker thread, and handles
     * the reply on the main thread. Apart from the response body, the values pass between these
     * steps through the enclosing service's fields rather than through parameters or return
     * values.
     */
    class voyageAsync2 extends AsyncTask<String, String, String> {

        Context context;

        voyageAsync2(MyTaskService activityContext)

        {
            this.context = activityContext;

        }

        ProgressDialog dialog;


        /**
         * Reads every stored row through db.get_allRow. Each row overwrites the shared fields and
         * builds a fresh checksum, so the one request that follows carries the last row's data and
         * that row's checksum.
         */
        @Override
        protected void onPreExecute() {

            allRows = db.get_allRow();

                while (allRows.moveToNext()) {

                    String[] columnNames = allRows.getColumnNames();

                    try {
                        String s = Encrypter.generateRandomIV(6);



                        // the random part is embedded into the hash at position 24
                        chk_String = Encrypter.SHA256(key + s + iv, 64);
                        // With a 64-character hash the result is its first 24 characters, then s,
                        // then characters 24 to 63; a 6-character s would give 70 characters. A
                        // shorter hash makes substring throw, and the catch below leaves
                        // chk_String unchanged.
                        chk_String = chk_String.substring(0, 24) + s + chk_String.substring(24, 64);

                        System.out.println("The random message is ..............." + s);
                        System.out.println("The encrypted mesasge is .............." + chk_String);

                    } catch(Exception e) {e.printStackTrace();}


                    // Columns are matched by name, so their order in the cursor does not matter; a
                    // column that is absent leaves its field at its previous value.
                    for (String name : columnNames) {
                        if (name.equals("user"))
                            user_id = allRows.getString(allRows.getColumnIndex(name));

                        if (name.equals("ship")) {
                            ship = allRows.getString(allRows.getColumnIndex(name));
                        }
                        if (name.equals("location"))
                            location = allRows.getString(allRows.getColumnIndex(name));

                        if (name.equals("voyage"))
                            voyage = allRows.getString(allRows.getColumnIndex(name));

                        // Only three location names map to an island code. Any other location
                        // leaves island_code as an earlier row set it, or null if no earlier row
                        // matched.
                        if (name.equals("location")) {
                            if (allRows.getString(allRows.getColumnIndex(name)).equals("Kavaratti")) {
                                island_code = "01";
                            }

                            if (allRows.getString(allRows.getColumnIndex(name)).equals("Agatti")) {

                                island_code = "02";

                            }

                            if (allRows.getString(allRows.getColumnIndex(name)).equals("Minicoy")) {

                                island_code = "04";


                            }
                        }

                        if (name.equals("passenger_in")) {

                            passenger_in = allRows.getString(allRows.getColumnIndex(name));
                        }


                        if (name.equals("passenger_out"))
                            passenger_out = allRows.getString(allRows.getColumnIndex(name));
                        if (name.equals("cargo_out_packets"))
                            cargo_packets_out = allRows.getString(allRows.getColumnIndex(name));
                        if (name.equals("cargo_out_weights"))
                            cargo_weights_out = allRows.getString(allRows.getColumnIndex(name));
                        if (name.equals("cargo_in_packets"))
                            cargo_packets_in = allRows.getString(allRows.getColumnIndex(name));
                        if (name.equals("cargo_in_weights"))
                            cargo_weights_in = allRows.getString(allRows.getColumnIndex(name));
                        // The stored value is split on colons: the first part becomes the date and
                        // the next two are joined as the time. For example, "day:10:45" gives the
                        // date "day" and the time "10:45". With fewer than three parts a missing
                        // slot stays null and prints as "null"; with more than four parts the
                        // array index throws.
                        if (name.equals("arrival_expected")) {
                            String recAll = allRows.getString(allRows.getColumnIndex(name));

                            String[] arrival = new String[4];
                            String[] recAllSplit = recAll.split(":");
                            int i = 0;
                            for (String s : recAllSplit) {
                                arrival[i] = s;
                                i++;
                            }


                            arrival_date_expected = arrival[0];

                            arrival_time_expected = arrival[1] + ":" + arrival[2];


                        }
                        // The same split of date and time is applied to the actual arrival and to
                        // both departure columns.
                        if (name.equals("arrival_actual")) {

                            String recAll = allRows.getString(allRows.getColumnIndex(name));
                            String[] arrival = new String[4];
                            String[] recAllSplit = recAll.split(":");
                            int i = 0;
                            for (String s : recAllSplit) {
                                arrival[i] = s;
                                i++;
                            }


                            arrival_date_actual = arrival[0];

                            arrival_time_actual = arrival[1] + ":" + arrival[2];

                        }
                        if (name.equals("departure_expected")) {
                            String recAll = allRows.getString(allRows.getColumnIndex(name));
                            String[] departure = new String[4];
                            String[] recAllSplit = recAll.split(":");
                            int i = 0;
                            for (String s : recAllSplit) {
                                departure[i] = s;
                                i++;
                            }


                            departure_date_expected = departure[0];

                            departure_time_expected = departure[1] + ":" + departure[2];

                        }
                        if (name.equals("departure_actual")) {

                            String recAll = allRows.getString(allRows.getColumnIndex(name));
                            String[] departure = new String[4];
                            String[] recAllSplit = recAll.split(":");
                            int i = 0;
                            for (String s : recAllSplit) {
                                departure[i] = s;
                                i++;
                            }


                            departure_date_actual = departure[0];

                            departure_time_actual = departure[1] + ":" + departure[2];
                        }
                    }
                }
                // The cursor is closed once every row has been read, before doInBackground runs.
                allRows.close();

        }



        /**
         * Builds the request URL from the fields set in onPreExecute, joining each event's date
         * and time with a hyphen before encoding. The JSON body has fixed content, so the row data
         * travels only in the query string.
         */
        @Override
        protected String doInBackground(String... strings) {

            Log.v(TAG,"Right now in async task");
            String result="";
            try {
                Log.v(TAG,"Trying for connection");
                OkHttpClient client = new OkHttpClient();
                // Connecting and reading each time out after 30 seconds.
                client.setConnectTimeout(30000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30, TimeUnit.SECONDS);
                JSONObject postdata = new JSONObject();

                String url = "http://port.example/lakport/shipping/Android_Shipdetailsall.aspx?userId=" + enc(user_id) + "&imei=" + enc(imei) + "&voyage=" + enc(voyage) + "&islCode=" + enc(island_code) + "&passengerIn=" + enc(passenger_in) + "&passengerOut=" + enc(passenger_out) + "&cargoPacketsIn=" + enc(cargo_packets_in) + "&cargoPacketsOut=" + enc(cargo_packets_out) + "&cargoWeightIn=" + enc(cargo_weights_in) + "&cargoWeightOut=" + enc(cargo_weights_out) + "&actArrival=" + enc(arrival_date_actual + "-" + arrival_time_actual) + "&exptArrival=" + enc(arrival_date_expected + "-" + arrival_time_expected) + "&actDeparture=" + enc(departure_date_actual + "-" + departure_time_actual) + "&exptDeparture=" + enc(departure_date_expected + "-" + departure_time_expected) + "&chk_string=" + enc(chk_String) ;

                postdata.put("UserName", "Sample User");
                postdata.put("Email", "sample.user@mail.example");

                RequestBody body = RequestBody.create(MEDIA_TYPE, postdata.toString());
                final Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();
                System.out.println(url);
                Response response = client.newCall(request).execute();
                // The whole body is read and returned whatever the HTTP status code is.
                result = response.body().string();

                Log.v(TAG,"Connection established");
            } catch (Exception e) {

                e.printStackTrace();
                // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so every
                // failure here ends in the slow-network toast.
                cancel(true);
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // getApplicationContext resolves to the enclosing service, because this inner class
            // declares no such method of its own.
            Toast.makeText(getApplicationContext(), "Network is Slow ..Please try later", Toast.LENGTH_LONG).show();

        }

        /**
         * Expects a JSON object whose "Ship Details" array has a first element with a "Message"
         * string. The message is shown as a toast, and only a message that contains the success
         * phrase leads to db.update_upload, called with the last row's ship and location.
         */
        @Override
        protected void onPostExecute(String result) {

            // An empty or null body goes to the else branch and shows the not-found toast.
            if(!"".equals(result) && result != null && result.length() >= 0 )
            {
                Log.v(TAG,result);

                JSONObject json;
                try {
                    json = new JSONObject(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that does not parse, or that lacks the array, returns here, before
                    // db.close is reached.
                    return;
                }
                JSONArray shipDetails = null;
                try {
                    shipDetails = json.getJSONArray("Ship Details");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                JSONObject detail = null;
                try {
                    detail = shipDetails.getJSONObject(0);
                    if (detail.has("Message")) {
                        Toast.makeText(getApplicationContext(), detail.getString("Message"), Toast.LENGTH_LONG).show();

                        if (detail.getString("Message").contains("Details updated succesfully")) {

                            db.update_upload(ship,location);
                            Log.v(TAG, "Details have been succesfully updated");
                            System.out.println("The data has been successfully updated from the background with ship " + ship + "and location " + location);

                            System.out.println("The table content is"+db.getTableAsString("track_entry"));

                        }

                    }


                } catch (JSONException e) {

                    e.printStackTrace();
                }
                // Reached after the message has been handled, or after a JSON error while reading
                // the first element.
                db.close();
            }
            else {
                Toast.makeText(getApplicationContext(), "Voyage Does not exist", Toast.LENGTH_LONG).show();
            }





        }

    }
}
