/*
 * Class loader that defines classes directly from one jar file and lists the jar's implementations
 * of LastChanceInterface. loadClass goes straight to findClass, which looks in the jar first,
 * caches each class it defines and falls back to the system class loader for names the jar lacks.
 * listLastChanceInterfaces walks every .class entry, loads it through this same loader and keeps
 * the classes assignable to LastChanceInterface.
 */
package org.jalvirix.updatesys.client.lastchance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

public class RemovableClassLoader extends ClassLoader {
    private final File                        jarFile;
    /**
     * Classes already defined; each name can be defined only once per loader, so repeats must come
     * from here.
     */
    private final HashMap<String, Class<?>> cache = new HashMap<String, Class<?>>();

    public RemovableClassLoader(File jarFile) {
        super(RemovableClassLoader.class.getClassLoader());
        this.jarFile = jarFile;
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        // The lock keeps two threads from defining the same name twice.
        synchronized (cache) {
            Class<?> ret = cache.get(name);
            if (ret != null) { return ret; }
            JarFile f = null;
            try {
                f = new JarFile(jarFile);
                String path = name.replace(".", "/") + ".class";
                JarEntry entry = f.getJarEntry(path);
                if (entry != null) {
                    InputStream is = f.getInputStream(entry);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[0x7fff];
                    int i;
                    while ((i = is.read(buf)) != -1) {
                        if (i > 0) {
                            bos.write(buf, 0, i);
                        }
                    }
                    byte[] byteCodeOfClass = bos.toByteArray();
                    ret = defineClass(name, byteCodeOfClass, 0, byteCodeOfClass.length, null);
                    cache.put(name, ret);
                    return ret;
                }
                ret = findSystemClass(name);
                return ret;
            } catch (Exception e) {
                throw new ClassNotFoundException(name, e);
            } finally {
                try {
                    f.close();
                } catch (Throwable e2) {
                }
            }
        }
    }

    @Override
    public URL findResource(String name) {
        try {
            String url = jarFile.toURI().toURL().toString();
            return new URL("jar:" + url + "!/" + name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Skips parent-first delegation, so the jar's copy of a class wins.
     */
    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return findClass(name);
    }

    /**
     * Loads every class in the jar, so one that fails to load ends the scan with
     * ClassNotFoundException.
     */
    public List<Class<LastChanceInterface>> listLastChanceInterfaces() throws URISyntaxException, FileNotFoundException, IOException, ClassNotFoundException {
        final List<Class<LastChanceInterface>> ret = new ArrayList<Class<LastChanceInterface>>();
        final Class<LastChanceInterface> lastChanceInterface = LastChanceInterface.class;
        JarInputStream jis = null;
        try {
            jis = new JarInputStream(new FileInputStream(this.jarFile));
            JarEntry e = null;
            while ((e = jis.getNextJarEntry()) != null) {
                if (!e.getName().endsWith(".class")) {
                    continue;
                }
                String classPath = e.getName().replace("/", ".");
                // Drops the six-character .class suffix: a/b/C.class becomes a.b.C.
                classPath = classPath.substring(0, classPath.length() - 6);
                Class<?> clazz = this.loadClass(classPath);
                // Skips the interface itself; isAssignableFrom compares with LastChanceInterface
                // as this file's own loader sees it, so a jar class matches only when its
                // interface resolves to that same Class object.
                if (lastChanceInterface == clazz || lastChanceInterface != null && !lastChanceInterface.isAssignableFrom(clazz)) {
                    continue;
                }
                ret.add((Class<LastChanceInterface>) clazz);
            }
        } finally {
            try {
                jis.close();
            } catch (final Throwable e) {
            }
        }
        return ret;
    }
}
