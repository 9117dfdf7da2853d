// Stand-in for the host app, and for the phone under Robolectric: binds MainService, drives it through ITask,
// grants what MainActivity asks, feeds the places given as "lon,lat" arguments and prints what the task did.
package net.mobileinsight.milab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import example.moonsky.mmdiag.LocationService;
import example.moonsky.mmdiag.MainActivity;
import example.moonsky.mmdiag.MainService;
import example.moonsky.mmdiag.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Host implements IMILab
{
    private int pauses, resumes;

    public static void main(String[] args)
    {
        System.setProperty("host.points", String.join(" ", args));
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Override public void sendMsg(String msg) { System.out.println("host: message \"" + msg + "\""); }

    @Override public void pauseMI() { pauses++; System.out.println("host: pauseMI"); }

    @Override public void resumeMI() { resumes++; System.out.println("host: resumeMI"); }

    private static void keepRunning(long millis) throws InterruptedException
    {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
            looper.idle();
    }

    @Test
    public void host() throws Exception
    {
        ShadowBuild.setVersionRelease("9"); // the phone: rooted, on Android 9
        File suLog = new File(System.getenv("SU_LOG"));
        suLog.delete();
        Application app = RuntimeEnvironment.getApplication();

        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        // The binder from onBind is cast straight to ITask in the same process. An AIDL client
        // instead gets an IBinder through bindService and wraps it with ITask.Stub.asInterface,
        // which this stub's empty Stub does not have.
        ITask task = (ITask) service.get().onBind(new Intent());
        // The callback is handed over as a plain Java object. Across AIDL a callback interface has
        // to be a Binder, which Host is not.
        task.register(this);
        TaskObject output = task.getOutput();
        System.out.println("task: " + output.getTaskName() + " | " + output.getTaskDescription() + " | "
                + output.getPathOutputFolder() + " | " + output.getPluginNameMI() + " | pid " + task.getPid());
        task.run();

        LocationService locationService = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), locationService.onBind(new Intent()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                permissions, new int[permissions.length]);

        for (String point : System.getProperty("host.points").trim().split("\\s+")) {
            String[] lonLat = point.split(",");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the fix interval asked for
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLongitude(Double.parseDouble(lonLat[0]));
            loc.setLatitude(Double.parseDouble(lonLat[1]));
            loc.setAccuracy(10);
            loc.setTime(System.currentTimeMillis());
            loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationService.locationManager).simulateLocation(loc);
            keepRunning(1000);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // a delayed collection starts
        while (pauses <= resumes)
            keepRunning(100);

        System.out.print("screen:\n" + ((TextView) activity.findViewById(R.id.textviewMain)).getText());
        for (File log : new File(output.getPathOutputFolder()).listFiles())
            System.out.print(log.getName() + ":\n" + new String(Files.readAllBytes(log.toPath())));
        task.exit();
        service.destroy();
        System.out.println("su commands:\n" + new String(Files.readAllBytes(suLog.toPath())));
    }
}
