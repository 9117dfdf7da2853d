package example.moonsky.mmdiag;

import android.content.Intent;

import net.mobileinsight.milab.IMILab;
import net.mobileinsight.milab.ITask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The host's side in tests: binds MainService, records what reaches the host, and reads what su was given. */
class HostRecorder implements IMILab
{
    final List<String> calls = new ArrayList<>();
    final ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
    final ITask task = (ITask) service.get().onBind(new Intent());

    @Override public void sendMsg(String msg) { calls.add(msg); }

    @Override public void pauseMI() { calls.add("pauseMI"); }

    @Override public void resumeMI() { calls.add("resumeMI"); }

    /** The commands su was given since the last call. */
    static List<String> suCommands() throws Exception
    {
        File log = new File(System.getenv("SU_LOG"));
        if (!log.exists())
            return Collections.emptyList();
        List<String> lines = Files.readAllLines(log.toPath());
        log.delete();
        return lines;
    }
}
