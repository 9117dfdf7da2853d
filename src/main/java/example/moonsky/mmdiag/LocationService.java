/*
 * Bound service that owns the system LocationManager, fetched in onCreate, and judges new fixes.
 * Clients get the service instance itself through LocalBinder.getService, which works only within
 * one process. They read locationManager and previousBestLocation directly. This class never
 * writes previousBestLocation after it starts as null, so callers must keep it current and pass it
 * back in as currentBestLocation.
 */
package example.moonsky.mmdiag;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

/**
 * Bound service that holds the system LocationManager and the best location fix so far.
 */
public class LocationService extends Service
{
    /**
     * 120000 ms. A fix more than this newer or older is decided on age alone, before accuracy is
     * looked at.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    public LocationManager locationManager;
    public Location previousBestLocation = null;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder
    {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Tells whether a new location fix is better than the current best one, by age, accuracy and provider.
     */
    public boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null)
            return true;

        // Example: 1,121,001 against 1,000,000 gives 121,001 ms, which is over two minutes, so the
        // fix wins even at 900 m accuracy.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isNewer = timeDelta > 0;
        if (timeDelta > TWO_MINUTES)
            return true;
        else if (timeDelta < -TWO_MINUTES)
            return false;

        // The cast truncates toward zero, so a fix 0.9 m worse gives 0 and counts as equally
        // accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Strictly over 200 m worse: 250 against 50 gives 200, which is not significant; 251 gives
        // 201, which is.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = TextUtils.equals(location.getProvider(), currentBestLocation.getProvider());

        // Inside the two-minute window, better accuracy wins even for an older fix. An older fix
        // of equal accuracy reaches the last line and fails, because isNewer is false.
        if (isMoreAccurate)
            return true;
        else if (isNewer && !isLessAccurate)
            return true;
        else
            return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }
}
