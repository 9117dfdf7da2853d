/*
 * Runs one collection off the main thread. It turns Wi-Fi off, applies the saved preferred network
 * type through RATManager and makes the phone re-register. It then broadcasts the pause request
 * that MainService passes to the host as pauseMI, and hands the log folder path to the delegate on
 * the main thread. The constructor takes a single object that is both Context and TaskDelegate, so
 * whoever starts a collection also receives its result.
 */
package example.moonsky.mmdiag;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * One collection at a new place: the phone re-registers on the cellular network while the host logs,
 * then the host's logging is paused and the delegate is told.
 */
public class CellularLogCollection
{
    private final Context context;
    private final TaskDelegate delegate;

    /**
     * The intersection bound lets the compiler require one object that is both; the same reference
     * fills both fields.
     */
    public <A extends Context & TaskDelegate> CellularLogCollection(A activity)
    {
        this.context = activity;
        this.delegate = activity;
    }

    public void run()
    {
        new CollectionTask().execute();
    }

    public void resumeMI()
    {
        context.sendBroadcast(new Intent("MMDiag.MainService.ResumeMI"));
    }

    private class CollectionTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(false);

            // The preference holds a string, so the default is the constant's decimal text and is
            // parsed back below; a stored value that is not a number makes parseInt throw inside
            // the background task.
            String type = PreferenceManager.getDefaultSharedPreferences(context).getString("preferred_network_type",
                    String.valueOf(RATManager.PREF_NET_TYPE_LTE_CMDA_EVDO_GSM_WCDMA));
            RATManager ratManager = new RATManager(context);
            ratManager.setPreferredNetworkType(Integer.parseInt(type));
            // The type is set before resubscribing so the re-registration happens under it. On
            // Android 9 the tests see su get transaction 111, then 31 with 0 and 1.
            ratManager.resubscribe();

            // The pause goes out only after re-registration, so the host is still logging while
            // the phone registers again.
            context.sendBroadcast(new Intent("MMDiag.MainService.PauseMI"));
            return new File(Environment.getExternalStorageDirectory(), "MMDiag").getAbsolutePath();
        }

        @Override
        protected void onPostExecute(String logFilePath)
        {
            // onPostExecute runs on the main thread, so the delegate may touch views.
            delegate.TaskCompletionResult(logFilePath);
        }
    }
}
