package org.jalvirix.update.server.fcgi;

import java.io.File;
import java.io.IOException;

import org.jalvirix.shutdown.ShutdownEvent;
import org.jalvirix.shutdown.ShutdownRequest;
import org.jalvirix.update.server.Launcher;
import org.jalvirix.utils.logging.Log;

/**
 * Starts the server again in a new JVM when this one shuts down.
 */
public class RestartHook extends ShutdownEvent {

    private static final RestartHook INSTANCE = new RestartHook();

    public static RestartHook getInstance() {
        return RestartHook.INSTANCE;
    }

    private RestartHook() {
    }

    @Override
    public void onShutdown(final ShutdownRequest request) {
        final String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Launcher.class.getName());
        pb.directory(new File(System.getProperty("user.dir")));
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        try {
            Log.L.info("Restart: " + pb.command());
            pb.start();
        } catch (final IOException e) {
            Log.exception(e);
        }
    }

}
