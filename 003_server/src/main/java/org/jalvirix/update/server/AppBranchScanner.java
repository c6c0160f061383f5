package org.jalvirix.update.server;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.update.exchange.PackageException;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.logging.Log;
import org.jalvirix.utils.zip.ZipIOException;

/**
 * Scans the local source folder for apps and their branches. For each app, an app object is created.
 * 
 * 
 */
public class AppBranchScanner {

    private static final AppBranchScanner INSTANCE = new AppBranchScanner();

    public static AppBranchScanner getInstance() {
        return INSTANCE;
    }

    private HashMap<String, App> map = new HashMap<String, App>();
    private final Config storage;

    private AppBranchScanner() {
        storage = JsonConfig.create(Config.class);

    }

    private App createApp(File src) throws ZipIOException, IOException, PackageException {
        return new App(src);
    }

    public App getApp(String app) {
        return map.get(app);
    }

    public Collection<App> getApps() {
        return map.values();
    }

    public String getSourcePath() {
        String sourcePath = storage.getSourcePath();
        if (!new File(sourcePath).isAbsolute()) {
            sourcePath = Application.getResource(sourcePath).getAbsolutePath();
        }
        return sourcePath;
    }

    /**
     * Rescans the source folder and rebuilds the app map
     * 
     * @throws IOException
     * @throws ZipIOException
     * @throws PackageException 
     */
    public void update() throws ZipIOException, IOException, PackageException {
        HashMap<String, App> tmp = new HashMap<String, App>();
        File src = new File(getSourcePath());

        src.mkdirs();
        Log.L.info("Scan Source Files");
        for (File f : src.listFiles()) {
            if (f.isDirectory() && !f.getName().startsWith(".")) {
                Log.L.info("   Found App: " + f.getName());
                tmp.put(f.getName(), createApp(f));

            }
        }
        // switch over to the new app map
        this.map = tmp;

    }

}
