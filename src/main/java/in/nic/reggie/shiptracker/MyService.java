/*
 * Uploads locally stored voyage entries to a shipping portal as a scheduled job. onStartJob builds
 * chk_String from a hash of key, a random salt and iv, with the salt spliced in. If Dbhandler has
 * no rows it finishes at once without rescheduling; otherwise it starts voyageAsync. voyageAsync
 * copies each row on a background thread into the service's shared fields and sends one POST per
 * row with the values in the query string. A row is marked uploaded when the reply reports
 * success, and the task's callbacks end the job asking for a reschedule.
 */
package in.nic.reggie.shiptracker;

import android.app.ProgressDialog;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends JobService {
    /**
     * These fields hold the row currently being sent; each row overwrites them, and a column that
     * is absent leaves the previous row's value in place.
     */
    String user_id,island_code,voyage,location,passenger_in,passenger_out,ship;
    String cargo_weights_out,cargo_packets_out,cargo_packets_in,cargo_weights_in;
    String arrival_time_expected, arrival_time_actual,departure_date_expected,arrival_date_actual,arrival_date_expected;
    String departure_time_expected,departure_time_actual,departure_date_actual;
    @Nullable
    String url;
    /**
     * Built once per job in onStartJob and appended to every request sent during that run.
     */
    String chk_String="";
    Boolean running = true;
    /**
     * Shared cursor: opened and closed in onStartJob only to count rows, then reopened by
     * doInBackground for the upload loop.
     */
    Cursor allRows;
    String imei = "";
    private static String key="CHECK_KEY_PLACEHOLDER";
    private static String iv="CHECK_IV_PLACEHOLDER";
    /**
     * Created at field initialisation with the service as context; the same handler serves the row
     * count, the upload loop and every update_upload call.
     */
    Dbhandler db = new Dbhandler(this, null, null, 1);
    /**
     * Set by the voyageAsync constructor so that onCancelled and onPostExecute can end the job
     * that started the task.
     */
    JobParameters jb;


    private boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Returning true tells JobScheduler the work continues after this method returns; the job ends
     * when jobFinished is called, either here for an empty table or later by voyageAsync.
     */
    @Override
    public boolean onStartJob(JobParameters params) {

try {
  String salt = Encrypter.generateRandomIV(6);

    // hash of key, random salt and iv; the salt is spliced in after the first 24 characters
chk_String= Encrypter.SHA256(key + salt + iv,64);
    // substring(24,64) needs a hash of at least 64 characters. With hash h the result is h[0..24)
    // + salt + h[24..64), so a 6-character salt gives 70 characters. An exception is only printed,
    // leaving chk_String as assigned up to that point.
    chk_String=chk_String.substring(0,24)+salt+chk_String.substring(24,64);
    System.out.println("The encrypted message is generated");
}
catch(Exception e)
{
    e.printStackTrace();
}

            allRows = db.get_allRow();
     // With no rows the job is finished with reschedule false, so it does not run again until
     // scheduled anew.
     if(allRows.getCount() <= 0 ){
         allRows.close();
         jobFinished(params, false);
         return true;
     }
     allRows.close();

     // The upload runs off the main thread, so onStartJob returns right away while rows are still
     // being sent.
     new voyageAsync(this,params).execute();
            Toast.makeText(this, "Job Started Hiya from background thread", Toast.LENGTH_LONG).show();


        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Toast.makeText(this, "Service Stopped", Toast.LENGTH_LONG).show();

        // Returning false means a job stopped by the system is not rescheduled; the running task
        // is not cancelled here.
        return false;
    }
    /**
     * Does all network work in doInBackground and reports through onCancelled or onPostExecute,
     * which between them end the job on every path.
     */
    class voyageAsync extends AsyncTask<String,String,String> {
        Context context;
        ProgressDialog dialog;

        voyageAsync(MyService context,JobParameters jb) {
            this.context = context;

            MyService.this.jb=jb;
            dialog = new ProgressDialog(this.context);
        }

        @Override
        protected void onPreExecute() {
            // Show a waiting message before the upload starts
            Toast.makeText(getApplicationContext(), "Please Wait..", Toast.LENGTH_LONG).show();

        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {

                allRows = db.get_allRow();

                // Each row is handled fully before the next: its columns are copied into the
                // fields, then one request is sent for it.
                while (allRows.moveToNext()) {



                    // Matching by column name keeps the copying independent of column order;
                    // unmatched columns are ignored.
                    for (String str : allRows.getColumnNames()) {
                         if (str.equals("user")) {
                            user_id = allRows.getString(allRows.getColumnIndex(str));
                        }

                        if (str.equals("ship")) {
                            ship = allRows.getString(allRows.getColumnIndex(str));
                        }
                        if(str.equals("location")){
                            location=allRows.getString(allRows.getColumnIndex(str));
                        }

                        if (str.equals("voyage")) {
                            voyage = allRows.getString(allRows.getColumnIndex(str));

                        }
                        if (str.equals("location")) {
                            if (allRows.getString(allRows.getColumnIndex(str)).equals("Kavaratti")) {
                                 island_code="01";
                            }
                            if (allRows.getString(allRows.getColumnIndex(str)).equals("Agatti")) {
                                 island_code="02";
                            }
                        }
                        if (str.equals("passenger_in")) {
                            passenger_in = allRows.getString(allRows.getColumnIndex(str));

                        }
                        if (str.equals("passenger_out")) {
                            passenger_out = allRows.getString(allRows.getColumnIndex(str));


                        }
                        if(str.equals("cargo_out_packets")) {
                            cargo_packets_out = allRows.getString(allRows.getColumnIndex(str));

                        }
                        if(str.equals("cargo_out_weights")) {
                            cargo_weights_out = allRows.getString(allRows.getColumnIndex(str));

                        }

                        if(str.equals("cargo_in_packets")){
                            cargo_packets_in = allRows.getString(allRows.getColumnIndex(str));

                        }

                        if(str.equals("cargo_in_weights")){
                            cargo_weights_in = allRows.getString(allRows.getColumnIndex(str));

                        }



                        if(str.equals("arrival_expected")){
                            String arrival = allRows.getString(allRows.getColumnIndex(str));

                            // The stored value is split on ':' into date, hour and minute:
                            // "d:10:30" gives date "d" and time "10:30". A value with more than
                            // four parts throws an index exception, which the catch below handles.
                            String when[] = new String[4];
                            int i = 0;

                            for(String s: arrival.split(":")){
                                when[i] = s;
                                i++;
                            }
                            arrival_date_expected = when[0];
                            arrival_time_expected =  when[1] + ":" +  when[2];


                        }
                        if(str.equals("arrival_actual")){
                            String arrival_actual = allRows.getString(allRows.getColumnIndex(str));

                            String when[] = new String[4];
                            int i = 0;

                            for(String s: arrival_actual.split(":")){
                                when[i] = s;
                                i++;
                            }
                            arrival_date_actual = when[0];
                            arrival_time_actual =  when[1] + ":" +  when[2];


                        }

                        if(str.equals("departure_expected")){
                            String departure_date = allRows.getString(allRows.getColumnIndex(str));

                            String when[] = new String[4];
                            int i = 0;

                            for(String s: departure_date.split(":")){
                                when[i] = s;
                                i++;
                            }
                            departure_date_expected = when[0];
                            departure_time_expected =  when[1] + ":" +  when[2];


                        }
                        if(str.equals("departure_actual")){
                            String departure_actual = allRows.getString(allRows.getColumnIndex(str));

                            String when[] = new String[4];
                            int i = 0;

                            for(String s: departure_actual.split(":")){
                                when[i] = s;
                                i++;
                            }
                            departure_date_actual = when[0];
                            departure_time_actual =  when[1] + ":" +  when[2];


                        }
                    }

                    // A new client per row with 30-second connect and read timeouts; a timeout
                    // throws and ends the whole loop through the catch below.
                    OkHttpClient client = new OkHttpClient();
                    client.setConnectTimeout(30000, TimeUnit.MILLISECONDS);
                    client.setReadTimeout(30L, TimeUnit.SECONDS);


                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    // The body is the literal text "json"; all data travels in the query string.
                    // Date and time are joined with "-", so "d" and "10:30" become "d-10:30".
                    RequestBody body = RequestBody.create(JSON, "json");

                    String requestUrl="http://shipping-portal.example/portal/shipping/Android_Shipdetailsall.aspx?userId="+user_id+"&imei="+imei+
                            "&voyage="+voyage+"&islCode="+island_code+"&passengerIn="+ passenger_in +"&passengerOut="+ passenger_out+
                            "&cargoPacketsIn="+cargo_packets_in+"&cargoPacketsOut="+cargo_packets_out+"&cargoWeightIn="+cargo_weights_in+
                            "&cargoWeightOut="+cargo_weights_out+"&actArrival="+arrival_date_actual+"-"+arrival_time_actual+"&exptArrival="+arrival_date_expected+"-"+arrival_time_expected+
                            "&actDeparture="+departure_date_actual+"-"+departure_time_actual+"&exptDeparture="+departure_date_expected+"-"+departure_time_expected+"&chk_string="+chk_String;
                        Request request = new Request.Builder()
                                .url(requestUrl)
                                .post(body)
                                .build();
                        Response response = client.newCall(request).execute();


                        // result keeps only the body of the last response, which onPostExecute
                        // parses.
                        result = response.body().string();
                        // each row that the portal takes is marked, not only the last one
                        if (result.contains("Details updated succesfully")) {
                            db.update_upload(ship, location);
                        }

                    }
                allRows.close();
            } catch (Exception e) {
                e.printStackTrace();
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the
                // job is finished and rescheduled there; rows already marked uploaded stay marked.
                this.cancel(true);
                // a Toast needs the main thread
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Bad Network", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return result;

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(getApplicationContext(), "Network is Slow ..Please try later", Toast.LENGTH_LONG).show();
            // Asks for a reschedule, so the rows still stored are tried again in a later run.
            jobFinished(jb,true);

        }


        protected void onPostExecute(String result) {




            // A null result means no reply was read, for example when the cursor had no rows; like
            // an empty body, it ends the job with reschedule true.
            if (result == null || result.isEmpty() || result.length() < 0) {

                Toast.makeText(getApplicationContext(), "Voyage Does not exist", Toast.LENGTH_LONG).show();
                jobFinished(jb,true);

                }
            else
            {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    jobFinished(jb,true);
                    return;
                }
                JSONArray arr =null;
                try {
                     arr = json.getJSONArray("Ship Details");

                 }catch(JSONException e){
                e.printStackTrace();
                jobFinished(jb,true);
                return;
             }

                try {

                        // Only the first element of "Ship Details" is read; its Message decides
                        // whether the last row's ship and location are marked again.
                        JSONObject jo = arr.getJSONObject(0);




                                if (jo.has("Message")) {
                                    if(jo.getString("Message").contains("Details updated succesfully")) {
                                        db.update_upload(ship, location);
                                        System.out.println("The data has been successfully updated from the background with ship "+ship +"and location " + location);
                                        System.out.println("The table content is" + db.getTableAsString("track_entry"));

                                    }

                                    }





                        } catch (JSONException e) {
                        e.printStackTrace();
                    }
                // Reached both after success and after a JSON error in the element read, so every
                // completed run asks JobScheduler to reschedule.
                jobFinished(jb,true);

            }
        }}
}
