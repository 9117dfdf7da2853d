/*
 * Builds shell commands that call the phone service through su, choosing the transaction code from
 * the Android version, and runs them synchronously. resubscribe sends one command with argument 0,
 * waits 10 seconds, then sends the same command with argument 1. setPreferredNetworkType passes
 * one of the PREF_NET_TYPE constants as the last integer. Both return at once below Lollipop.
 */
package example.moonsky.mmdiag;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class RATManager
{
    /**
     * PREFERRED NETWORK
     */
    public static final int PREF_NET_TYPE_GSM_WCDMA = 0; /* GSM/WCDMA */
    public static final int PREF_NET_TYPE_GSM_ONLY = 1; /* GSM only */
    public static final int PREF_NET_TYPE_WCDMA = 2; /* WCDMA only */
    public static final int PREF_NET_TYPE_GSM_WCDMA_AUTO = 3; /* GSM/WCDMA auto */
    public static final int PREF_NET_TYPE_CDMA_EVDO_AUTO = 4; /* CDMA and EvDo auto */
    public static final int PREF_NET_TYPE_CDMA_ONLY = 5; /* CDMA only */
    public static final int PREF_NET_TYPE_EVDO_ONLY = 6; /* EvDo only */
    public static final int PREF_NET_TYPE_GSM_WCDMA_CDMA_EVDO_AUTO = 7;    /* CDMA, EvDo, GSM/WCDMA auto */
    public static final int PREF_NET_TYPE_LTE_CDMA_EVDO = 8; /* LTE, CDMA and EvDo */
    public static final int PREF_NET_TYPE_LTE_GSM_WCDMA = 9; /* LTE, GSM/WCDMA */
    /**
     * Passed unchanged as the last i32 of the command, giving "... i32 1 i32 10".
     */
    public static final int PREF_NET_TYPE_LTE_CMDA_EVDO_GSM_WCDMA = 10; /* LTE, CDMA, EvDo, GSM/WCDMA */
    public static final int PREF_NET_TYPE_LTE_ONLY = 11; /* LTE Only mode.*/
    public static final int PREF_NET_TYPE_LTE_WCDMA = 12; /* LTE/WCDMA*/

    private Context context;

    public RATManager(Context context)
    {
        this.context = context;
    }

    /**
     * Turns the radio off and on again through su; Android 7.0/7.1 use a different transaction code.
     */
    public void resubscribe()
    {
        // Below API 21 nothing is sent.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        // Matches API levels 24 and 25 by number; every other level from 21 up takes the else
        // branch.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1)
        {
            String command1 = "service call phone 30 i32 0";
            Log.i("MMDiag", "send command " + command1);
            executeCommandViaSu(command1);
            try {
                // Blocks the calling thread for 10 seconds between the two commands; an interrupt
                // only cuts the wait short, and the second command is still sent.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String command2 = "service call phone 30 i32 1";
            Log.i("MMDiag", "send command " + command2);
            executeCommandViaSu(command2);
        }
        else
        {
            String command1 = "service call phone 31 i32 0";
            Log.i("MMDiag", "send command " + command1);
            executeCommandViaSu(command1);
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String command2 = "service call phone 31 i32 1";
            Log.i("MMDiag", "send command " + command2);
            executeCommandViaSu(command2);
        }
    }

    public void setPreferredNetworkType(int preferredNetworkType)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        // Chooses by release string prefix, not API level: "8" covers 8.0 and 8.1, and a release
        // matching none of the prefixes, such as 10, sends nothing.
        if (Build.VERSION.RELEASE.startsWith("7.0")) {
            // For example, type 10 on a 7.0 release builds "service call phone 86 i32 1 i32 10".
            String command1 = "service call phone 86 i32 1 i32 " + String.valueOf(preferredNetworkType);
            Log.i("MMDiag", "Send command " + command1);
            executeCommandViaSu(command1);
        } else if (Build.VERSION.RELEASE.startsWith("7.1")) {
            String command1 = "service call phone 92 i32 1 i32 " + String.valueOf(preferredNetworkType);
            Log.i("MMDiag", "Send command " + command1);
            executeCommandViaSu(command1);
        } else if (Build.VERSION.RELEASE.startsWith("8")) {
            String command1 = "service call phone 104 i32 1 i32 " + String.valueOf(preferredNetworkType);
            Log.i("MMDiag", "Send command " + command1);
            executeCommandViaSu(command1);
        } else if (Build.VERSION.RELEASE.startsWith("9")) {
            String command1 = "service call phone 111 i32 1 i32 " + String.valueOf(preferredNetworkType);
            Log.i("MMDiag", "Send command " + command1);
            executeCommandViaSu(command1);
        }
    }

    /**
     * Runs the command with su -c and returns its standard output as text, or whatever was read
     * before an exception.
     */
    private static String executeCommandViaSu(String command)
    {
        String output = "";
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            // Waits for the process to exit before reading its output.
            p.waitFor();
            InputStream reader = p.getInputStream();
            byte[] buff = new byte[1024];
            int ret_read = 0;
            // Reads 1024-byte chunks until read returns -1 or 0, decoding each with the default
            // charset.
            while ((ret_read = reader.read(buff)) > 0) {
                output += new String(buff, 0, ret_read);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // The process is destroyed in every case, including after exceptions.
            if (p != null)
                p.destroy();
        }
        // Empty string when exec fails before any output is read.
        return output;
    }
}
