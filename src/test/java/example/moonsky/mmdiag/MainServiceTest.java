/*
 * Tests MainService through its ITask binder, with a HostRecorder standing in for the host. The
 * tests cover what register reports to the host and what run sends and starts. They also check
 * that pause and resume broadcasts become host calls, and that destroying the service undoes its
 * changes and kills the process. The su log and the recorded host calls serve as evidence.
 */
package example.moonsky.mmdiag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import net.mobileinsight.milab.TaskObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest
{
    private final HostRecorder host = new HostRecorder();

    @Test
    public void handshakeDescribesTheTask() throws Exception
    {
        // The handshake only needs register; getOutput then describes the task.
        host.task.register(host);
        TaskObject output = host.task.getOutput();
        assertEquals("MMDiag", output.getTaskName());
        assertEquals("Collecting logs fro Mobility Management Diagnostics", output.getTaskDescription());
        // The output folder is the same MMDiag folder that a collection returns.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "MMDiag").getAbsolutePath(), output.getPathOutputFolder());
        assertEquals("NetLoggerMMDiag", output.getPluginNameMI());
        // The pid reported is this process, the one that destroy later kills.
        assertEquals(android.os.Process.myPid(), host.task.getPid());
    }

    @Test
    public void runTellsTheHostAndOpensMainActivity() throws Exception
    {
        host.task.register(host);
        host.task.run();
        // run sends exactly one message to the host.
        assertEquals(Collections.singletonList("MMDiag started."), host.calls);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context such as a service.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void pauseAndResumeBroadcastsReachTheHost() throws Exception
    {
        host.task.register(host);
        host.task.run();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("MMDiag.MainService.PauseMI"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("MMDiag.MainService.ResumeMI"));
        // Broadcasts are delivered on the main looper, so idling is needed before the calls show
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        // Each broadcast gives a message followed by the matching host call, in the order sent.
        assertEquals(Arrays.asList("MMDiag started.", "Task request to pause MI", "pauseMI",
                "Task request to resume MI", "resumeMI"), host.calls);
    }

    @Test
    public void stopRestoresWifiAndNetworkType() throws Exception
    {
        // Release "9" selects transaction 111 for the restore.
        ShadowBuild.setVersionRelease("9");
        host.task.register(host);
        host.task.run();
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        // Empties the su log so only destroy's commands remain.
        HostRecorder.suCommands();

        host.service.destroy();

        // Destroy turns Wi-Fi back on, sets the type back to 10, unregisters every receiver and
        // kills the process.
        assertTrue(wifi.isWifiEnabled());
        assertEquals(Collections.singletonList("service call phone 111 i32 1 i32 10"), HostRecorder.suCommands());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void stopBeforeRunStillEnds()
    {
        // Destroy works even if register and run never happened.
        host.service.destroy();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
