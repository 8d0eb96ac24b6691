/*
 * Runs as a GcmNetworkManager task that only shows two toasts on the main thread and reports
 * RESULT_SUCCESS, so each run counts as finished with no retry.
 */
package in.nic.reggie.shiptracker;

import android.os.Handler;
import android.widget.Toast;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

public class MyTask extends GcmTaskService {
    @Override
    public int onRunTask(TaskParams taskParams) {
        // onRunTask runs on a background thread, and a Toast needs the main thread
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyTask.this, "Job Started Hiya", Toast.LENGTH_LONG).show();
                Toast.makeText(MyTask.this, "Job Started Onrucn task", Toast.LENGTH_LONG).show();
            }
        });
        // Returned at once, before the toasts appear, since post only queues the Runnable.
        return GcmNetworkManager.RESULT_SUCCESS;
    }


}
