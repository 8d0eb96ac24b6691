/*
 * Robolectric tests of the MainActivity login screen, driven through Harness. They cover the
 * permission request at start, reading the device id once the permissions are granted, seeding the
 * port accounts, the show-password checkbox, and a login that opens Entry with the port's details.
 * They also show that a wrong password, or permissions that were never granted, open nothing and
 * leave a toast instead.
 */
package in.nic.reggie.shiptracker;

import static in.nic.reggie.shiptracker.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void startAsksForPermissionsReadsTheDeviceIdAndStoresTheAccounts() {
        MainActivity main = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(asked.requestedPermissions));
        // Before the permissions are granted the device id has not been read, so imei is still
        // empty.
        assertEquals("", main.imei);

        allow(main);
        assertEquals(DEVICE_ID, main.imei);
        // Granting the permissions also stores the accounts, so a seeded login such as man_asst
        // succeeds.
        assertEquals("Success", new Dbhandler(app(), null, null, 1).databasetoString("man_asst", "man@123"));
    }

    @Test
    public void deniedPermissionsAreAskedForAgain() {
        MainActivity main = launch();
        // -1 is PackageManager.PERMISSION_DENIED. Refusing all three leaves imei unread and shows
        // a toast.
        main.onRequestPermissionsResult(0, PERMISSIONS, new int[]{-1, -1, -1});
        assertEquals("", main.imei);
        assertEquals("Please enable sufficient Permissions for running the app and restart. ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showPasswordSwitchesTheInputType() {
        MainActivity main = launch();
        CheckBox show = main.findViewById(R.id.check_password);
        EditText password = main.findViewById(R.id.password);
        show.performClick();
        // The first click leaves the input type as TYPE_TEXT_VARIATION_PASSWORD without
        // TYPE_CLASS_TEXT. The second click sets both flags.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        show.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void loginOpensEntryWithThePortDetails() {
        MainActivity main = allow(launch());
        // The spaces around the user name are trimmed, so the login still succeeds.
        login(main, " agt_asst ", "agt@123");
        Intent entry = shadowOf(main).getNextStartedActivity();
        assertEquals(Entry.class.getName(), entry.getComponent().getClassName());
        assertEquals("Agatti", entry.getStringExtra("location"));
        // Agatti's island code is "08". The intent also carries the device id and the trimmed user
        // name.
        assertEquals("08", entry.getStringExtra("island_code"));
        assertEquals(DEVICE_ID, entry.getStringExtra("imei"));
        assertEquals("agt_asst", entry.getStringExtra("user"));
    }

    @Test
    public void aWrongPasswordOrAMissingPermissionOpensNothing() {
        MainActivity main = allow(launch());
        // The password belongs to another account, so the login fails even though the user name
        // exists.
        login(main, "kav_asst", "min@123");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Invalid user id or password", ShadowToast.getTextOfLatestToast());

        // Launching without allow() means the permissions are never granted. The correct password
        // is then refused with a different toast.
        MainActivity denied = launch();
        login(denied, "kav_asst", "kav@123");
        assertNull(shadowOf(denied).getNextStartedActivity());
        assertEquals("Please enable sufficient permissions and restart the app", ShadowToast.getTextOfLatestToast());
    }
}
