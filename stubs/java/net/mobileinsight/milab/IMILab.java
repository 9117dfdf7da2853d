// Stand-in for the host app's callback interface (its AIDL can't be had): the members this plug-in calls.
package net.mobileinsight.milab;

import android.os.RemoteException;

public interface IMILab
{
    void sendMsg(String msg) throws RemoteException;

    void pauseMI() throws RemoteException;

    void resumeMI() throws RemoteException;
}
