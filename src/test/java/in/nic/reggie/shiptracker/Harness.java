package in.nic.reggie.shiptracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import portal.ShippingPortal;

// Does what the Android host and the user do in the tests.
class Harness {
    static final String DEVICE_ID = "356938035643809";
    static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET};

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    // the proxy setting that points the app's hosts at a server on this machine
    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    // the portal stand-in on a free port, with the proxy pointed at it
    static ShippingPortal portal() throws Exception {
        ShippingPortal portal = new ShippingPortal(0);
        proxyTo(portal.port());
        return portal;
    }

    // how many requests the server of replying() has had
    static final AtomicInteger requests = new AtomicInteger();

    // a server in the portal's place that gives every request the same reply
    static HttpServer replying(String reply) throws Exception {
        requests.set(0);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        proxyTo(server.getAddress().getPort());
        return server;
    }

    static MainActivity launch() {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity(); // the permission request, which the host shows
        return main;
    }

    // the user allows the permissions that MainActivity asks for
    static MainActivity allow(MainActivity main) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        int granted = PackageManager.PERMISSION_GRANTED;
        main.onRequestPermissionsResult(0, PERMISSIONS, new int[]{granted, granted, granted});
        return main;
    }

    static void login(MainActivity main, String user, String password) {
        ((EditText) main.findViewById(R.id.username)).setText(user);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        click(main, "Login");
    }

    static Entry entry(String user, String password) {
        MainActivity main = allow(launch());
        login(main, user, password);
        idle();
        Entry entry = Robolectric.buildActivity(Entry.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return entry;
    }

    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // a record as Entry stores it: arrival expected the 19th of January at 6:30, departure the 20th at 18:00
    static void store(String ship, String location, String voyage) {
        new Dbhandler(app(), null, null, 1).insertTrackData("kav_asst", ship, location, voyage,
                "20-1-" + YEAR, "19-1-" + YEAR, "18:0", "6:30", "20-1-" + YEAR, "19-1-" + YEAR, "18:15", "6:45",
                "120", "0", "0", "3.5", "310", "295");
    }

    static int pending() {
        return new Dbhandler(app(), null, null, 1).getCount();
    }

    // lets the AsyncTasks already started finish, then runs their onPostExecute
    static void finishAsyncTasks() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(60, TimeUnit.SECONDS);
        idle();
    }

    // until the thread ends or waits
    static void waitUntilIdle(Thread thread) throws InterruptedException {
        for (int i = 0; i < 600 && thread.isAlive() && thread.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(100);
        }
    }

    static void waitUntilStopped(Service service) throws InterruptedException {
        for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
    }
}
