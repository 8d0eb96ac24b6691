// Stand-in for Google Play services' GcmNetworkManager (play-services-gcm is not served): keeps the
// scheduled tasks by service and tag and, when one is due and its network and charging needs hold,
// starts its GcmTaskService with the tag and extras, as Play services does. Only the members this app calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;

    // how long a one-off task whose needs do not hold waits before it is tried again
    private static final long RETRY_SECONDS = 30;

    private static GcmNetworkManager instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> tasks = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GcmNetworkManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void schedule(final Task task) {
        final String key = task.serviceName + "/" + task.tag;
        if (tasks.containsKey(key)) {
            if (!task.updateCurrent) {
                return;
            }
            handler.removeCallbacks(tasks.get(key));
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                boolean due = needsHold(task);
                if (due) {
                    context.startService(new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                            .setClassName(context, task.serviceName)
                            .putExtra("tag", task.tag)
                            .putExtra("extras", task.extras));
                }
                synchronized (GcmNetworkManager.this) {
                    if (tasks.get(key) != this) {
                        return;
                    }
                    if (due && task.periodSeconds == 0) {
                        tasks.remove(key);
                    } else {
                        handler.postDelayed(this, 1000 * (task.periodSeconds > 0 ? task.periodSeconds : RETRY_SECONDS));
                    }
                }
            }
        };
        tasks.put(key, run);
        handler.postDelayed(run, 1000 * task.delaySeconds);
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        Runnable run = tasks.remove(service.getName() + "/" + tag);
        if (run != null) {
            handler.removeCallbacks(run);
        }
    }

    public synchronized void cancelAllTasks(Class<? extends GcmTaskService> service) {
        for (Iterator<Map.Entry<String, Runnable>> it = tasks.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Runnable> task = it.next();
            if (task.getKey().startsWith(service.getName() + "/")) {
                handler.removeCallbacks(task.getValue());
                it.remove();
            }
        }
    }

    private boolean needsHold(Task task) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Any required network other than NETWORK_STATE_ANY only needs some connected network in
        // this stub. Play services treats NETWORK_STATE_UNMETERED as stricter and requires an
        // unmetered connection.
        boolean networkHolds = task.requiredNetwork == Task.NETWORK_STATE_ANY || network != null && network.isConnected();
        return networkHolds && (!task.requiresCharging || ((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).isCharging());
    }
}
