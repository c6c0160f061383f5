// Stand-in for the outside utility library: creates config interfaces whose values live in a JSON file.
package org.jalvirix.storage.config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import org.jalvirix.storage.config.handler.StorageHandler;
import org.jalvirix.utils.Application;

public class JsonConfig {

    private static final HashMap<String, ConfigInterface> CACHE = new HashMap<String, ConfigInterface>();

    /**
     * @return the config stored in cfg/<full class name>.json below the application root
     */
    public static <T extends ConfigInterface> T create(Class<T> configInterface) {
        return create("cfg/" + configInterface.getName(), configInterface);
    }

    /**
     * @param path
     *            the file without .json; relative paths are below the application root
     */
    public static <T extends ConfigInterface> T create(String path, Class<T> configInterface) {
        File file = new File(path + ".json");
        if (!file.isAbsolute()) {
            file = Application.getResource(path + ".json");
        }
        return create(file, configInterface);
    }

    public static <T extends ConfigInterface> T create(File file, Class<T> configInterface) {
        synchronized (CACHE) {
            String id = file.getAbsolutePath() + ":" + configInterface.getName();
            ConfigInterface ret = CACHE.get(id);
            if (ret == null) {
                ret = (ConfigInterface) Proxy.newProxyInstance(configInterface.getClassLoader(), new Class<?>[] { configInterface }, new StorageHandler<T>(file, configInterface));
                CACHE.put(id, ret);
            }
            return configInterface.cast(ret);
        }
    }
}
