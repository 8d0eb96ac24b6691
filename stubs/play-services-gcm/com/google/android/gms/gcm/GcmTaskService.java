// Stand-in for Google Play services' GcmTaskService (play-services-gcm is not served): the service that
// GcmNetworkManager starts when a task is due; it runs onRunTask on a background thread, then stops.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";

    public void onInitializeTasks() {
    }

    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onRunTask(new TaskParams(intent.getStringExtra("tag"), intent.getBundleExtra("extras")));
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }
}
