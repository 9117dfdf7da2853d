/*
 * Checks isBetterLocation against a gps fix at time 1,000,000 with 50 m accuracy, one case for
 * each way the method decides.
 */
package example.moonsky.mmdiag;

import static org.junit.Assert.*;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest
{
    private static Location fix(String provider, long time, float accuracy)
    {
        Location loc = new Location(provider);
        loc.setTime(time);
        loc.setAccuracy(accuracy);
        return loc;
    }

    @Test
    public void isBetterLocationWeighsAgeAccuracyAndProvider()
    {
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        Location best = fix("gps", 1_000_000, 50);
        long twoMinutes = 120_000;
        assertTrue(service.isBetterLocation(best, null));
        // Just over two minutes newer wins despite 900 m accuracy and another provider.
        assertTrue(service.isBetterLocation(fix("network", 1_000_001 + twoMinutes, 900), best));
        // Just over two minutes older loses despite 5 m accuracy.
        assertFalse(service.isBetterLocation(fix("gps", 999_999 - twoMinutes, 5), best));
        // Older but 10 m more accurate still wins.
        assertTrue(service.isBetterLocation(fix("network", 990_000, 40), best));
        // Older with equal accuracy loses.
        assertFalse(service.isBetterLocation(fix("gps", 990_000, 50), best));
        assertTrue(service.isBetterLocation(fix("network", 1_001_000, 50), best));
        // A delta of 200 is not significant, so this wins only because the provider matches; the
        // next line shows another provider losing.
        assertTrue(service.isBetterLocation(fix("gps", 1_001_000, 250), best));
        assertFalse(service.isBetterLocation(fix("network", 1_001_000, 250), best));
        assertFalse(service.isBetterLocation(fix("gps", 1_001_000, 251), best));
    }
}
