// Stand-in for the outside utility library: the application's name, root folder, resources and jar.
package org.jalvirix.utils;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;

public class Application {

    private static String APPLICATION = "Application";
    private static File   ROOT;

    public static final PauseableOutputStream STD_OUT = new PauseableOutputStream(System.out, false);
    public static final PauseableOutputStream ERR_OUT = new PauseableOutputStream(System.err, true);

    /**
     * the program's output: while the buffer is enabled, what is written is held and goes out when it is disabled
     */
    public static class PauseableOutputStream extends PrintStream {

        private final PrintStream           target;
        private final boolean               err;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        private PauseableOutputStream(PrintStream target, boolean err) {
            super(new ByteArrayOutputStream(), true);
            this.target = target;
            this.err = err;
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            buffer.write(b, off, len);
        }

        @Override
        public synchronized void write(int b) {
            buffer.write(b);
        }

        public synchronized void setBufferEnabled(boolean enabled) {
            if (enabled) {
                if (err) {
                    System.setErr(this);
                } else {
                    System.setOut(this);
                }
            } else {
                if (err) {
                    System.setErr(target);
                } else {
                    System.setOut(target);
                }
                target.write(buffer.toByteArray(), 0, buffer.size());
                target.flush();
                buffer.reset();
            }
        }
    }

    public static void setApplication(String name) {
        APPLICATION = name;
    }

    /**
     * The root folder: the folder of the jar when the program was started with java -jar, else the working directory.
     */
    private static synchronized File getRoot() {
        if (ROOT == null) {
            String cp = System.getProperty("java.class.path", "");
            File jar = new File(cp);
            if (cp.endsWith(".jar") && !cp.contains(File.pathSeparator) && jar.isFile()) {
                ROOT = jar.getAbsoluteFile().getParentFile();
            } else {
                ROOT = new File(System.getProperty("user.dir")).getAbsoluteFile();
            }
        }
        return ROOT;
    }

    public static File getResource(String relative) {
        return new File(getRoot(), relative);
    }

    public static URL getRessourceURL(String relative) {
        return Application.class.getClassLoader().getResource(relative);
    }

    /**
     * @return the temp folder below the root, made when missing: callers create files in it directly
     */
    public static File getTemp() {
        File tmp = getResource("tmp/");
        tmp.mkdirs();
        return tmp;
    }

    public static File getTempResource(String relative) {
        return new File(getTemp(), relative);
    }

    /**
     * @return the jar that holds clazz, or null when it was not loaded from a jar
     */
    public static File getJarFile(Class<?> clazz) {
        try {
            URL url = clazz.getProtectionDomain().getCodeSource().getLocation();
            File f = new File(url.toURI());
            return f.isFile() && f.getName().endsWith(".jar") ? f : null;
        } catch (URISyntaxException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * @return the name of the jar that holds clazz (the main jar for null)
     * @throws IllegalStateException
     *             when it was not loaded from a jar
     */
    public static String getJarName(Class<?> clazz) {
        File jar = clazz == null ? null : getJarFile(clazz);
        if (clazz == null) {
            String cp = System.getProperty("java.class.path", "");
            if (cp.endsWith(".jar") && !cp.contains(File.pathSeparator)) {
                jar = new File(cp);
            }
        }
        if (jar == null) {
            throw new IllegalStateException("Not loaded from a jar");
        }
        return jar.getName();
    }

    public static boolean isJared(Class<?> clazz) {
        return getJarFile(clazz) != null;
    }

    public static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    public static boolean is64BitJvm() {
        return System.getProperty("os.arch", "").contains("64");
    }

    /**
     * Adds url to the search path of loader: addURL of a URLClassLoader (Java 8), else the append of the JDK's
     * application class loader, which needs java.base/jdk.internal.loader opened (FenreTo.jar's manifest does).
     */
    public static void addUrlToClassPath(URL url, ClassLoader loader) throws Exception {
        Method add;
        if (loader instanceof URLClassLoader) {
            add = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            add.setAccessible(true);
            add.invoke(loader, url);
        } else {
            add = loader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
            add.setAccessible(true);
            add.invoke(loader, new File(url.toURI()).getPath());
        }
    }
}
