/*
 * Drives MainActivity the way the host would. Setup registers a HostRecorder, runs the task,
 * builds the activity that run started and binds a real LocationService. Background collections
 * are captured in a list rather than executed, so each test decides when a collection finishes.
 * Fixes come from the shadow LocationManager, and results are read from the screen text, the log
 * file, the su log and the host's recorded calls.
 */
package example.moonsky.mmdiag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final HostRecorder host = new HostRecorder();
    /**
     * Each entry is one captured AsyncTask body; finishCollection runs the oldest.
     */
    private final List<Runnable> collections = new ArrayList<>();
    private LocationService locationService;
    private MainActivity activity;
    /**
     * Counts fixes so every simulated fix is five seconds later than the last.
     */
    private int fixes;

    /** The host registers and runs the task; the activity run() opened comes up. */
    @Before
    public void openMainActivity() throws Exception
    {
        // Replaces the AsyncTask executor, so execute() only queues work here and
        // collections.size() counts the collections that were started.
        ShadowPausedAsyncTask.overrideExecutor(collections::add);
        // Release "9" makes RATManager use its Android 9 transactions, 111 and 31.
        ShadowBuild.setVersionRelease("9");
        host.task.register(host);
        host.task.run();
        // run() started MainActivity through the application, so the next started intent is the
        // one to build.
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        locationService = Robolectric.buildService(LocationService.class).create().get();
        // Without this registration, the activity's bindService call would have no service to
        // connect to.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), locationService.onBind(new Intent()));
        // Empties the su log so each test sees only the commands it caused.
        HostRecorder.suCommands();
    }

    private String[] requested()
    {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    private void answerPermissions(int result)
    {
        // Gives the same answer for every requested permission.
        int[] results = new int[requested().length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                requested(), results);
        // Lets main-thread work posted by the callback, such as binding, finish before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void moveTo(double lon, double lat)
    {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLongitude(lon);
        loc.setLatitude(lat);
        loc.setAccuracy(10);
        // Later time with the same 10 m accuracy makes isBetterLocation accept each fix through
        // its isNewer branch.
        loc.setTime(++fixes * 5000L);
        loc.setElapsedRealtimeNanos(fixes * 5_000_000_000L);
        shadowOf(locationService.locationManager).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishCollection()
    {
        // Runs doInBackground, then lets the posted onPostExecute reach the delegate.
        collections.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown()
    {
        return ((TextView) activity.findViewById(R.id.textviewMain)).getText().toString();
    }

    private List<String> taskLog() throws Exception
    {
        File[] logs = new File(Environment.getExternalStorageDirectory(), "MMDiag").listFiles();
        assertEquals(1, logs.length);
        // One log file per run, named with a 14-digit timestamp.
        assertTrue(logs[0].getName().matches("MMDiag_\\d{14}\\.txt"));
        return Files.readAllLines(logs[0].toPath());
    }

    @Test
    public void grantedPermissionsBindLocationService()
    {
        // Eight permissions are asked for at once.
        assertEquals(8, requested().length);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals("Bind background location Service.\n", shown());
        // Both providers are asked for fixes every 4000 ms.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER})
            assertEquals(4000, shadowOf(locationService.locationManager)
                    .getLocationRequests(provider).get(0).getIntervalMillis());
    }

    @Test
    public void deniedPermissionClosesTheActivity()
    {
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newPlacesAreLoggedAndNearOnesIgnored() throws Exception
    {
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        moveTo(8.5, 47.3);
        // The first fix counts as a new place and starts one collection.
        assertTrue(shown().endsWith("Location changed: 8.5, 47.3, 0.0.\n"));
        assertEquals(1, collections.size());
        // A fix 0.0001 degrees away, about 11 m, while the collection is pending is logged as an
        // update and starts nothing new.
        moveTo(8.5, 47.3001);
        assertTrue(shown().endsWith("Location updated: 8.5, 47.3001, 0.0.\n"));
        List<String> log = taskLog();
        assertTrue(log.get(0).matches("\\d{14}\t8.5\t47.3\t0.0"));
        assertTrue(log.get(1).matches("\\d{14}\t8.5\t47.3001\t0.0"));

        // Once the collection is done, a nearby fix is ignored and not written to the log.
        finishCollection();
        moveTo(8.5, 47.3002);
        assertTrue(shown().endsWith("Location change ignored: 8.5, 47.3002, 0.0.\n"));
        assertEquals(2, taskLog().size());
        assertTrue(collections.isEmpty());

        // Turning gps off and on each shows a toast.
        shadowOf(locationService.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gps Disabled", ShadowToast.getTextOfLatestToast());
        shadowOf(locationService.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gps Enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void collectionReRegistersAndPausesTheHost() throws Exception
    {
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        moveTo(8.5, 47.3);
        finishCollection();
        // The collection left Wi-Fi off.
        assertFalse(wifi.isWifiEnabled());
        // Set the type first, then the two re-registration calls.
        assertEquals(Arrays.asList("service call phone 111 i32 1 i32 10", "service call phone 31 i32 0",
                "service call phone 31 i32 1"), HostRecorder.suCommands());
        // Each pause shows up as a message, then the pauseMI call.
        assertEquals(Arrays.asList("MMDiag started.", "Task request to pause MI", "pauseMI"), host.calls);

        host.calls.clear();
        // A new place after a finished collection does not resume the host at once.
        moveTo(8.51, 47.3);
        assertTrue(host.calls.isEmpty());
        // Three seconds of looper time are enough for the resume to arrive, and the next
        // collection has been queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("Task request to resume MI", "resumeMI"), host.calls);
        assertEquals(1, collections.size());
    }

    @Test
    public void settingsChoiceIsWhatTheNextCollectionSets() throws Exception
    {
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListPreference type = (ListPreference) settings.findPreference("preferred_network_type");
        // The list holds 13 types and shows the default entry first.
        assertEquals(13, type.getEntries().length);
        assertEquals("LTE, CDMA, EvDo, GSM/WCDMA", type.getEntry());
        // setValue persists to the default shared preferences, which the next collection reads; so
        // su receives 11 instead of the default 10.
        type.setValue("11");

        answerPermissions(PackageManager.PERMISSION_GRANTED);
        moveTo(8.5, 47.3);
        finishCollection();
        assertEquals("service call phone 111 i32 1 i32 11", HostRecorder.suCommands().get(0));
    }

    @Test
    public void aboutShowsWhatTheAppDoes()
    {
        // The about menu item opens a dialog titled MMDiag that shows about_text.
        shadowOf(activity).clickMenuItem(R.id.about);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("MMDiag", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.about_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
