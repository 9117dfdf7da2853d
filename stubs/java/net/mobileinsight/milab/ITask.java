// Stand-in for the host app's task interface (its AIDL can't be had): what a task plug-in implements.
package net.mobileinsight.milab;

import android.os.Binder;
import android.os.RemoteException;

public interface ITask
{
    void register(IMILab interfaceMILab) throws RemoteException;

    void run() throws RemoteException;

    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
                    double aDouble, String aString) throws RemoteException;

    int getPid() throws RemoteException;

    TaskObject getOutput() throws RemoteException;

    void exit() throws RemoteException;

    abstract class Stub extends Binder implements ITask
    {
    }
}
