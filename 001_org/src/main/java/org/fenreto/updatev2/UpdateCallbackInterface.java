/*
 * Declares the calls an update run makes on its handler. They cover whether to go on at each
 * stage, what text, progress and icon the window shows, which proxies to use for a URL, how to
 * start a process, and what revisions and files were found. An implementation must answer every
 * one of them, because the interface gives no defaults.
 */
package org.fenreto.updatev2;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.swing.ImageIcon;

import org.jalvirix.utils.net.httpconnection.HTTPProxy;
import org.jalvirix.utils.swing.locator.Locator;

/**
 * What the update manager asks its handler: go on at each step, results, exceptions, proxies and the window's state.
 */
public interface UpdateCallbackInterface {

    /**
     * Takes the retry count, the proxy just used, the list of authentication entries and the URL,
     * and returns an HTTPProxy to use.
     */
    HTTPProxy updateProxyAuth(int retries, HTTPProxy usedProxy, List<String> proxyAuths, URL url);

    void updateGuiText(String text);

    void updateGuiProgress(double progress);

    void updateGuiIcon(ImageIcon icon);

    void setRunning(boolean b);

    List<HTTPProxy> selectProxy(URL url);

    /**
     * Returns the started Process for the command list, run in the given root folder, and may
     * throw IOException.
     */
    Process runExeAsynch(List<String> call, File root) throws IOException;

    /**
     * May throw InterruptedException, IOException or any other Exception, so whoever calls it must
     * handle failures raised by the handler itself.
     */
    void onResults(boolean app, boolean updater, int clientRevision, int clientDestRevision, int selfRevision, int selfDestRevision, File clientAWF, File selfAWF, File selfWorkingDir, boolean jdLaunched) throws InterruptedException, IOException, Exception;

    void onGuiVisibilityChanged(Window window, boolean oldValue, boolean newValue);

    boolean isRunning();

    boolean handleException(Exception e);

    Locator getGuiLocator();

    boolean doContinueUpdateAvailable(boolean app, boolean updater, long appDownloadSize, long updaterDownloadSize, int appRevision, int updaterRevision, int appDestRevision, int updaterDestRevision);

    boolean doContinueReadyForExtracting(boolean app, boolean updater, File appFile, File updaterFile);

    boolean doContinuePackageAvailable(boolean app, boolean updater, long appDownloadSize, long updaterDownloadSize, int appRevision, int updaterRevision, int appDestRevision, int updaterDestRevision);

    boolean doContinueLoopStarted();
}
