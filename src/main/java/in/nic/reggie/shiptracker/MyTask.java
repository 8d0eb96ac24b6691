package in.nic.reggie.shiptracker;

import android.widget.Toast;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

public class MyTask extends GcmTaskService {
    @Override
    public int onRunTask(TaskParams taskParams) {
        Toast.makeText(this, "Job Started Hiya", Toast.LENGTH_LONG).show();
        Toast.makeText(this, "Job Started Onrucn task", Toast.LENGTH_LONG).show();
        return 0;
    }


}
