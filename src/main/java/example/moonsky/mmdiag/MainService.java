package example.moonsky.mmdiag;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;

import net.mobileinsight.milab.IMILab;
import net.mobileinsight.milab.ITask;
import net.mobileinsight.milab.TaskObject;

public class MainService extends Service
{
    protected IMILab interfaceMILab;
    private boolean receiversRegistered;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("MMDiag", "onStartCommand");
        return START_STICKY;
    }

    /**
     * Binder handed to MobileInsight so it can communicate with this plugin.
     */
    private final ITask.Stub mBinder = new ITask.Stub()
    {
        /**
         * Stores the MobileInsight callback interface.
         */
        @Override
        public void register(IMILab interfaceMILab) throws RemoteException {

            Log.i("MMDiag", "register() is called.");
            MainService.this.interfaceMILab = interfaceMILab;
        }

        /**
         * Starts the task: registers the pause/resume receivers and opens the main activity.
         */
        @Override
        public void run() throws RemoteException {
            Log.i("MMDiag", "run");
            interfaceMILab.sendMsg("MMDiag started.");

            //register the two broadcast receivers
            getApplicationContext().registerReceiver(brPauseMI, new IntentFilter("MMDiag.MainService.PauseMI"));

            getApplicationContext().registerReceiver(brResumeMI, new IntentFilter("MMDiag.MainService.ResumeMI"));
            receiversRegistered = true;

            //start the main activity that consists of the ui for MMDiag
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
                               double aDouble, String aString) throws RemoteException {

        }

        /**
         * Get the process id of this plugin.
         */
        @Override
        public int getPid() throws RemoteException {
            Log.i("MMDiag", "getPid: " + Integer.toString(android.os.Process.myPid()));
            return android.os.Process.myPid();
        }

        /**
         * Describes this task: its name, description, output folder and MobileInsight plugin name.
         */
        @Override
        public TaskObject getOutput() throws RemoteException {
            Log.i("MMDiag", "getOutput() is called.");

            TaskObject taskObject = new TaskObject();

            //set the task name
            taskObject.setTaskName("MMDiag");

            //set the task description
            taskObject.setTaskDescription("Collecting logs fro Mobility Management Diagnostics");

            //set the output folder path where the task's log files will be generated
            File folder = new File(Environment.getExternalStorageDirectory(), "MMDiag");
            taskObject.setPathOutputFolder(folder.getAbsolutePath());

            //set the MobileInsight plugin name
            taskObject.setPluginNameMI("NetLoggerMMDiag");

            return taskObject;
        }

        @Override
        public void exit() throws RemoteException {

            Log.i("MMDiag", "exit");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("MMDiag", "onBind");
        return mBinder;
    }

    /**
     * Releases the receivers, restores wifi and the preferred network type, then kills the process.
     */
    @Override
    public void onDestroy() {

        Log.i("MMDiag", "onDestroy()");

        //unregister the broadcast receivers, which run() registered
        if (receiversRegistered) {
            getApplicationContext().unregisterReceiver(brPauseMI);
            getApplicationContext().unregisterReceiver(brResumeMI);
        }

        //re-enable wifi and set the network preference mode back
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);

        RATManager ratManager = new RATManager(getApplicationContext());
        ratManager.setPreferredNetworkType(RATManager.PREF_NET_TYPE_LTE_CMDA_EVDO_GSM_WCDMA);

        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    //Broadcast receivers that pause and resume MobileInsight on request
    BroadcastReceiver brPauseMI = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("MMDiag", "Service received broadcast: " + intent.getAction());
            try {
                interfaceMILab.sendMsg("Task request to pause MI");
                interfaceMILab.pauseMI();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    BroadcastReceiver brResumeMI = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("MMDiag", "Service received broadcast: " + intent.getAction());
            try {
                interfaceMILab.sendMsg("Task request to resume MI");
                interfaceMILab.resumeMI();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onTaskRemoved(Intent rootIntent){
        Log.i("MMDiag", "MainService.onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }
}
