/*
 * A URLClassLoader that resolves class names through the launcher's class loader first and uses
 * its own URLs only when that lookup throws ClassNotFoundException. Resource lookups skip the
 * launcher entirely. The super-prefixed methods give callers direct access to this loader's own
 * URLs, bypassing the launcher-first order. Every class load is logged to the "Classloader"
 * logger.
 */
package org.fenreto.update.launcher;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import org.jalvirix.utils.logging2.LogSource;
import org.fenreto.logging.LogController;

public class JDClassLoader extends URLClassLoader {

    private ClassLoader launcherClassLoader;
    private LogSource         logger    = LogController.getInstance().getLogger("Classloader");

    public JDClassLoader(URL[] originalURLs, ClassLoader launcherClassLoader) {
        // Passing null as parent makes the bootstrap loader the parent, so classes not found by
        // the launcher loader come only from the bootstrap classes or originalURLs.
        super(originalURLs, null);
        this.launcherClassLoader = launcherClassLoader;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        try {
            // Launcher-first order: a class present in both places is taken from the launcher
            // loader. Only ClassNotFoundException falls through to the own URLs; other errors
            // propagate.
            Class<?> ret = launcherClassLoader.loadClass(name);
            logger.info("Loaded class from Launcher CL: " + name);
            return ret;
        } catch (ClassNotFoundException e) {
            logger.info("Loaded class from  JDClassLoader: " + name);
            return super.loadClass(name);
        }

    }

    @Override
    public URL getResource(String name) {
        return super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return super.getResources(name);
    }

    /**
     * Loads from the bootstrap parent and originalURLs without asking the launcher loader first.
     */
    public Class<?> superLoadClass(String name) throws ClassNotFoundException {
        logger.info("Loaded class from  JDClassLoader: " + name);
        return super.loadClass(name);
    }

    public URL superGetResource(String name) {
        return super.getResource(name);
    }

    public Enumeration<URL> superGetResources(String name) throws IOException {
        return super.getResources(name);
    }
}
