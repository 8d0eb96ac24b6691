/*
 * Robolectric tests that run each of the app's upload paths against a ShippingPortal started
 * before and stopped after every test: a periodic and a one-off GCM task, a JobScheduler job, a
 * GcmTaskService, an intent service and a started service. Records are put in place with the
 * Harness's store, the service is built and started through Robolectric, and the test waits for it
 * to stop or go idle. The assertions then read the reports the portal accepted and the Harness's
 * pending() count. Scheduled GCM work only runs when the test advances the main looper, which
 * fires the GcmNetworkManager stub's delayed posts, and the test then takes the service that was
 * started.
 */
package in.nic.reggie.shiptracker;

import static in.nic.reggie.shiptracker.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import portal.ShippingPortal;

@RunWith(RobolectricTestRunner.class)
public class UploadsTest {
    private ShippingPortal portal;

    @Before
    public void startPortal() throws Exception {
        portal = portal();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    // the service that Play services starts within the next seconds, if any
    private static Intent nextTask(long seconds) {
        // Advancing the paused main looper runs every delayed post that falls due in that span,
        // which is how the GcmNetworkManager stub's handler starts a task. getNextStartedService
        // then takes the next started service intent from the application's shadow, or null when
        // none was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static void runTask(Intent start) throws Exception {
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1. The test then waits
        // for the service to stop itself and runs finishAsyncTasks before the caller asserts.
        MyTaskService service = Robolectric.buildService(MyTaskService.class, start).create().startCommand(0, 1).get();
        waitUntilStopped(service);
        finishAsyncTasks();
    }

    @Test
    public void periodicTaskSendsAStoredRecordEachRunAndCancelsItselfWhenNoneIsLeft() throws Exception {
        store("MV Kavaratti", "Kavaratti", "Kavaratti");
        store("MV Corals", "Minicoy", "Corals");
        MyTaskService.scheduleRepeat(app(), DEVICE_ID);

        // The first run, 30 seconds in, sends one record only, the one stored last ("Corals"), and
        // leaves one pending, so each periodic run takes a single record, newest first.
        runTask(nextTask(30));
        assertEquals(1, portal.reports.size());
        assertEquals("Corals", portal.reports.get(0).get("voyage"));
        assertEquals("04", portal.reports.get(0).get("islCode"));
        assertEquals(DEVICE_ID, portal.reports.get(0).get("imei"));
        assertEquals(1, pending());

        runTask(nextTask(30));
        assertEquals("Kavaratti", portal.reports.get(1).get("voyage"));
        assertEquals(0, pending());

        // With nothing left, the third run sends nothing and no task starts even 300 seconds
        // later, so the periodic task has been cancelled and the report count stays at 2.
        runTask(nextTask(30));
        assertNull(nextTask(300));
        assertEquals(2, portal.reports.size());
    }

    @Test
    public void oneOffTaskRunsOnceAndTheCancelCallsStopTheTasks() throws Exception {
        MyTaskService.scheduleOneOff(app(), DEVICE_ID);
        Intent oneOff = nextTask(10);
        assertEquals(MyTaskService.GCM_ONEOFF_TAG, oneOff.getStringExtra("tag"));
        runTask(oneOff);
        assertEquals("ONEOFF executed", ShadowToast.getTextOfLatestToast());
        // No second start within a minute: the stub drops a one-off task from its table once it
        // has run.
        assertNull(nextTask(60));

        // Each schedule is undone by its cancel before the looper is advanced, so nothing may
        // start in the next minute.
        MyTaskService.scheduleOneOff(app(), DEVICE_ID);
        MyTaskService.cancelOneOff(app());
        MyTaskService.scheduleRepeat(app(), DEVICE_ID);
        MyTaskService.cancelAll(app());
        assertNull(nextTask(60));
    }

    // MyService as JobScheduler runs it; true when the job is finished
    private static boolean runJob() throws Exception {
        // A job with id 1 and an empty extras bundle, passed straight to onStartJob in place of a
        // real JobScheduler.
        JobParameters job = new JobParameters(null, null, 1, new PersistableBundle(), null, null, 0, false, false, false, null, null, null);
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // onStartJob must return true, so the job is still running after this call.
        // getIsJobFinished tells whether jobFinished has been called since.
        assertTrue(service.onStartJob(job));
        finishAsyncTasks();
        return shadowOf(service).getIsJobFinished();
    }

    @Test
    public void jobServiceSendsEachStoredRecordOnceAndFinishesTheJob() throws Exception {
        // With no records stored, the job must still finish.
        assertTrue(runJob());

        store("MV Minicoy", "Kavaratti", "Minicoy");
        store("MV Corals", "Minicoy", "Corals");
        assertTrue(runJob());
        assertEquals(2, portal.reports.size());
        // Here records go out in the order they were stored ("Minicoy" first), whereas the
        // periodic task sent the last stored one first.
        assertEquals("Minicoy", portal.reports.get(0).get("voyage"));
        assertEquals("01", portal.reports.get(0).get("islCode"));
        assertEquals(0, pending());
    }

    @Test
    public void jobServiceFinishesTheJobAndKeepsTheRecordWhenTheUploadFails() throws Exception {
        store("MV Minicoy", "Kavaratti", "Minicoy");
        // With the portal stopped the upload fails, and the job must still finish and show the
        // "Bad Network" toast.
        portal.stop();
        assertTrue(runJob());
        assertTrue(ShadowToast.showedToast("Bad Network"));

        // The replying server answers "{}" rather than the portal's message, and after the job the
        // record is still pending.
        HttpServer server = replying("{}");
        try {
            assertTrue(runJob());
            assertEquals(1, pending());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void gcmTaskServiceShowsItsMessages() throws Exception {
        // The GcmTaskService stub runs onRunTask on its own thread and then stops. The test waits
        // for the stop and idles before it looks for the toast.
        MyTask task = Robolectric.buildService(MyTask.class, new Intent().putExtra("tag", "task")).create().startCommand(0, 1).get();
        waitUntilStopped(task);
        idle();
        assertTrue(ShadowToast.showedToast("Job Started Onrucn task"));
    }

    @Test
    public void intentServiceSendsEachStoredRecordOnceAndMarksItUploaded() throws Exception {
        store("MV Kavaratti", "Kavaratti", "Kavaratti");
        store("MV Corals", "Minicoy", "Corals");
        // Both records are sent in the order stored ("Corals" second) and none is left pending.
        UploadingService service = Robolectric.buildService(UploadingService.class, new Intent()).create().startCommand(0, 1).get();
        waitUntilStopped(service);
        assertEquals(2, portal.reports.size());
        assertEquals("Corals", portal.reports.get(1).get("voyage"));
        assertEquals(0, pending());
    }

    @Test
    public void startedServiceSendsEachStoredRecordAndStopsWhenAllAreUploaded() throws Exception {
        store("MV Kavaratti", "Kavaratti", "Kavaratti");
        store("MV Corals", "Minicoy", "Corals");
        Intent start = new Intent().putExtra("imei", DEVICE_ID);
        // The service gets two start commands (ids 1 and 2), yet each of the two records gives
        // exactly one report, and the service stops once none is pending.
        Uploading_Service2 service = Robolectric.buildService(Uploading_Service2.class, start).create().startCommand(0, 1).startCommand(0, 2).get();
        waitUntilStopped(service);
        assertEquals(2, portal.reports.size());
        assertEquals(DEVICE_ID, portal.reports.get(1).get("imei"));
        assertEquals(0, pending());
    }

    // Uploading_Service2 started, until it has sent what it could and waits to try again
    private static ServiceController<Uploading_Service2> startUploads() throws InterruptedException {
        ServiceController<Uploading_Service2> service = Robolectric.buildService(Uploading_Service2.class, new Intent()).create().startCommand(0, 1);
        // The test waits for the worker thread to go idle rather than for a stop, because this
        // service keeps running so it can try again.
        waitUntilIdle(service.get().thread);
        return service;
    }

    @Test
    public void startedServiceSendsEachRecordOnceKeepsWhatThePortalDidNotTakeAndEndsWithTheService() throws Exception {
        store("MV Kavaratti", "Kavaratti", "Kavaratti");
        store("MV Corals", "Minicoy", ""); // the portal refuses a record without a voyage
        ServiceController<Uploading_Service2> service = startUploads();
        // Only the record with a voyage is accepted, so the refused one stays pending.
        assertEquals(1, portal.reports.size());
        assertEquals(1, pending());
        // Destroying the service must end its worker thread within ten seconds.
        service.destroy();
        service.get().thread.join(10000);
        assertFalse(service.get().thread.isAlive());

        // Two records are now pending, the refused one and "Lagoons". With the portal down and a
        // server answering an HTML error page, the request count must be 2 once the new worker
        // goes idle.
        store("MV Lagoons", "Kavaratti", "Lagoons");
        portal.stop();
        HttpServer server = replying("<html>Server Error</html>");
        try {
            service = startUploads();
            assertEquals(2, requests.get());
            service.destroy();
            service.get().thread.join(10000);
        } finally {
            server.stop(0);
        }
    }
}
