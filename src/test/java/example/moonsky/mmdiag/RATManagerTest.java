/*
 * Checks which su commands RATManager sends on each Android release. The known releases map to
 * their own transaction numbers for setting the network type. Releases outside that table send
 * nothing for either call. Resubscribing on Android 7 toggles transaction 30 off and then on.
 */
package example.moonsky.mmdiag;

import static org.junit.Assert.*;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RATManagerTest
{
    private final RATManager ratManager = new RATManager(RuntimeEnvironment.getApplication());

    private void setAndroid(String release, int sdk)
    {
        ShadowBuild.setVersionRelease(release);
        // SDK_INT is a static final field in Build.VERSION, so it is changed by reflection; both
        // are set so the release string and the SDK level agree.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void preferredNetworkTypeUsesEachReleasesTransaction() throws Exception
    {
        // Empties the su log before the loop reads it after each call.
        HostRecorder.suCommands();
        // Each row gives the release, its SDK level, and the transaction expected in the su
        // command.
        String[][] releases = {{"7.0", "24", "86"}, {"7.1.2", "25", "92"}, {"8.1.0", "27", "104"}, {"9", "28", "111"}};
        for (String[] release : releases) {
            setAndroid(release[0], Integer.parseInt(release[1]));
            ratManager.setPreferredNetworkType(RATManager.PREF_NET_TYPE_LTE_ONLY);
            assertEquals(Collections.singletonList("service call phone " + release[2] + " i32 1 i32 11"),
                    HostRecorder.suCommands());
        }
        // Android 10 and 4.4 are outside the table, so neither call on them writes any su command.
        setAndroid("10", 29);
        ratManager.setPreferredNetworkType(RATManager.PREF_NET_TYPE_LTE_ONLY);
        setAndroid("4.4", 19);
        ratManager.setPreferredNetworkType(RATManager.PREF_NET_TYPE_LTE_ONLY);
        ratManager.resubscribe();
        assertEquals(Collections.emptyList(), HostRecorder.suCommands());
    }

    @Test
    public void resubscribeUsesTransaction30OnAndroid7() throws Exception
    {
        // N_MR1 is SDK 25, Android 7.1.
        setAndroid("7.1.2", Build.VERSION_CODES.N_MR1);
        ratManager.resubscribe();
        // Resubscribing sends 0 then 1 on transaction 30. MainActivityTest shows 31 on Android 9.
        assertEquals(Arrays.asList("service call phone 30 i32 0", "service call phone 30 i32 1"),
                HostRecorder.suCommands());
    }
}
