package org.fenreto.updatev2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jalvirix.shutdown.ShutdownController;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.processes.ProcessBuilderFactory;
import org.fenreto.logging.LogController;
import org.fenreto.update.launcher.JDLauncher;

/**
 * Starts the updater again: a new java -jar FenreTo.jar (in the install folder, or the given root) with the
 * request's switches and the lasting switches of this start, then this one ends.
 */
public class RestartController {

    private static final RestartController INSTANCE = new RestartController();

    public static RestartController getInstance() {
        return INSTANCE;
    }

    private String[] startArguments = new String[0];
    private File     root;

    private RestartController() {
    }

    public void setStartArguments(String[] args) {
        this.startArguments = args == null ? new String[0] : args.clone();
    }

    /**
     * @param root
     *            the folder to start the updater in; null for the install folder
     */
    public void setRoot(File root) {
        this.root = root;
    }

    /**
     * @return the switches of this start without those that belong to one start only: -update, -afterupdate,
     *         -forceupdate, -selftest with its two values and -selfupdateerror with its value
     */
    public List<String> getFilteredRestartParameters() {
        ArrayList<String> ret = new ArrayList<String>();
        for (int i = 0; i < startArguments.length; i++) {
            String a = startArguments[i];
            if (a.equalsIgnoreCase("-selftest")) {
                i += 2;
            } else if (a.equalsIgnoreCase("-selfupdateerror")) {
                i += 1;
            } else if (!a.equalsIgnoreCase("-update") && !a.equalsIgnoreCase("-afterupdate") && !a.equalsIgnoreCase("-forceupdate")) {
                ret.add(a);
            }
        }
        return ret;
    }

    /**
     * @return the command line of the restart
     */
    public List<String> getRestartCommand(ForcedRestartRequest request) {
        File dir = root != null ? root : Application.getResource("");
        ArrayList<String> call = new ArrayList<String>();
        call.add(CrossSystem.getJavaBinary());
        if (Application.isJared(JDLauncher.class)) {
            call.add("-jar");
            call.add(new File(dir, "FenreTo.jar").getAbsolutePath());
        } else {
            call.add("-cp");
            call.add(System.getProperty("java.class.path"));
            call.add(JDLauncher.class.getName());
        }
        call.addAll(Arrays.asList(request.getArguments()));
        call.addAll(getFilteredRestartParameters());
        return call;
    }

    public void directRestart(ForcedRestartRequest request) {
        File dir = root != null ? root : Application.getResource("");
        List<String> call = getRestartCommand(request);
        LogController.getInstance().getLogger(RestartController.class.getName()).info("Restart: " + call + " in " + dir);
        try {
            ProcessBuilderFactory.create(call).directory(dir).inheritIO().start();
        } catch (IOException e) {
            LogController.getInstance().getLogger(RestartController.class.getName()).log(e);
            return;
        }
        ShutdownController.getInstance().requestShutdown(request);
    }

    /**
     * directRestart in a thread of its own, so the caller goes on.
     */
    public void asyncRestart(final ForcedRestartRequest request) {
        new Thread("asyncRestart") {
            @Override
            public void run() {
                directRestart(request);
            }
        }.start();
    }
}
