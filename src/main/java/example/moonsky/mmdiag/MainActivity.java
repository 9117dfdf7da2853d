/*
 * Asks for location, wifi, network and storage permissions at startup, and once all are granted
 * binds LocationService and feeds its network and GPS updates into one listener. A fix that is
 * better than the last one and at least 50 m from every earlier starting point opens a new log
 * file under external storage and starts a CellularLogCollection run. While a run is in progress,
 * accepted fixes are only appended to that file. The isCollecting flag is set when a run starts
 * and cleared when TaskCompletionResult is called. The second and later runs resume the collector
 * and start it after a 3-second delay.
 */
package example.moonsky.mmdiag;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity implements TaskDelegate {

    /**
     * Set in onServiceConnected; the listener is only registered after this is set, so it can use
     * it without a null check.
     */
    private LocationService locationService;
    private ServiceConnection serviceConnection;
    private MyLocationListener listener;

    /**
     * Starting points of earlier runs, one added per run and never cleared; a new run starts only
     * at a fix at least thresholdDistance metres from all of them.
     */
    List<Location> listVisitedPoints;
    Activity thisActivity;

    private static final int MULTIPLE_PERMISSION_REQUEST = 19;

    /**
     * Log file of the current run, replaced at the start of each run; null until the first run
     * starts.
     */
    File fileTaskLog;
    /**
     * True from the start of a run until TaskCompletionResult; while true, accepted fixes are
     * logged instead of starting a run.
     */
    private boolean isCollecting;

    /**
     * True until the first run starts; only that run calls clc.run at once, and later ones resume
     * the collector first.
     */
    boolean MIRunOnFirstTime;
    CellularLogCollection clc;

    /**
     * Metres, compared with Location.distanceTo.
     */
    private static final int thresholdDistance = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        thisActivity = this;
        isCollecting = false;
        MIRunOnFirstTime = true;
        clc = new CellularLogCollection(this);

        listVisitedPoints = new ArrayList<>();

        // Binding the service waits for the answer, handled in onRequestPermissionsResult.
        askForPermissions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the one listener registered for both providers; skipped if the service never
        // connected.
        if (locationService != null && locationService.locationManager != null)
            locationService.locationManager.removeUpdates(listener);
        // serviceConnection exists only if permissions were granted, so nothing is unbound
        // otherwise.
        if (serviceConnection != null)
            unbindService(serviceConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.about:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.about_text)
                        .show();
                return true;
            case R.id.settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //ask for the permissions needed for location, wifi, network and storage access
    private void askForPermissions()
    {
        ActivityCompat.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.CHANGE_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET,
                },
                MULTIPLE_PERMISSION_REQUEST
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MULTIPLE_PERMISSION_REQUEST:
                // An empty result array counts as granted, since no entry is denied.
                if(hasAllPermissionsGranted(grantResults)) {

                    serviceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceDisconnected(ComponentName name) {}

                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            // Created only once the service is bound, because its callback reads
                            // locationService.
                            listener = new MyLocationListener();
                            locationService = ((LocationService.LocalBinder)(service)).getService();
                            // Same listener for both providers, at most every 4000 ms and with no
                            // minimum distance; fixes from both are filtered by isBetterLocation.
                            locationService.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 0, listener);
                            locationService.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 0, listener);
                        }
                    };

                    Intent intent = new Intent(this, LocationService.class);
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

                    ((TextView) findViewById(R.id.textviewMain)).append("Bind background location Service.\n");
                } else {
                    // Any denial closes this activity and the others below it in the task.
                    finishAffinity();
                }
                break;
        }
    }

    /**
     * Returns false at the first PERMISSION_DENIED entry, true otherwise.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            // Fixes that are not better are dropped without being shown; previousBestLocation is
            // kept on the service, and this line updates it.
            if(locationService.isBetterLocation(loc, locationService.previousBestLocation)) {
                locationService.previousBestLocation = loc;
                if (!isCollecting) {
                    // Scans every earlier starting point: a fix 30 m from any of them is shown as
                    // ignored and starts nothing, while one 60 m from all of them starts a run.
                    for (int i = 0; i < listVisitedPoints.size(); i++) {
                        if (listVisitedPoints.get(i).distanceTo(loc) < thresholdDistance) {
                            ((TextView) findViewById(R.id.textviewMain)).append("Location change ignored: " +
                                    String.valueOf(loc.getLongitude()) + ", " + String.valueOf(loc.getLatitude()) + ", " + String.valueOf(loc.getSpeed()) + ".\n");
                            return;
                        }
                    }
                    // Recorded before the file is created, so the point counts as visited even if
                    // file creation fails.
                    listVisitedPoints.add(loc);
                    isCollecting = true;

                    ((TextView) findViewById(R.id.textviewMain)).append("Location changed: " +
                            String.valueOf(loc.getLongitude()) + ", " + String.valueOf(loc.getLatitude()) + ", " + String.valueOf(loc.getSpeed()) + ".\n");

                    //create a new task folder in external storage
                    File folder = new File(Environment.getExternalStorageDirectory(), "MMDiag");
                    if (!folder.exists())
                        folder.mkdirs();

                    //create a task log file
                    String timeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                    // The yyyyMMddHHmmss stamp gives 14 digits, used both in the file name and as
                    // the first field of the row.
                    fileTaskLog = new File(folder, "MMDiag" + "_" + timeStr + ".txt");
                    try {
                        fileTaskLog.createNewFile();
                        // Rows are tab separated: time, longitude, latitude, speed, ending in a
                        // newline.
                        writeToTaskLog(timeStr + "\t" + String.valueOf(loc.getLongitude()) + "\t" + String.valueOf(loc.getLatitude()) + "\t" + String.valueOf(loc.getSpeed()) + "\n");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    //collect measurement data
                    if(MIRunOnFirstTime)
                        MIRunOnFirstTime = false;
                    else {
                        //resume MI and collect in three seconds, without blocking the main thread
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Resume comes before run so the collector is active again when
                                // the run begins.
                                clc.resumeMI();
                                clc.run();
                            }
                        }, 3000);
                        // Returns so the immediate clc.run below is skipped and the collector is
                        // started only once, by the delayed task.
                        return;
                    }

                    // Reached only for the first run.
                    clc.run();

                } else {
                    ((TextView) findViewById(R.id.textviewMain)).append("Location updated: " +
                            String.valueOf(loc.getLongitude()) + ", " + String.valueOf(loc.getLatitude()) + ", " + String.valueOf(loc.getSpeed()) + ".\n");
                    // Same row format as the first row of the run, appended to the current run's
                    // file.
                    String timeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                    writeToTaskLog(timeStr + "\t" + String.valueOf(loc.getLongitude()) + "\t" + String.valueOf(loc.getLatitude()) + "\t" + String.valueOf(loc.getSpeed()) + "\n");
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Toast.makeText(getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT ).show();
        }

        @Override
        public void onProviderEnabled(String provider) {
            Toast.makeText(getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    @Override
    public void TaskCompletionResult(String logFilePath) {
        // Ends the current run, so the next accepted fix far enough from all starting points
        // starts a new one; logFilePath is not read.
        isCollecting = false;
    }

    public void writeToTaskLog(final String content)
    {
        // Opens the file in append mode on each call, so each row goes to the end; write failures
        // are only logged. fileTaskLog must already be set.
        try (FileOutputStream fos = new FileOutputStream(fileTaskLog, true);
             OutputStreamWriter osw = new OutputStreamWriter(fos)) {
            osw.append(content);
        } catch (IOException ex) {
            Log.e("Exception", "File write failed: " + ex.toString());
        }
    }
}
