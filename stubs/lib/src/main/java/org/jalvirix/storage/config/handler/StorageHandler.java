// Stand-in for the outside utility library: holds the values of one config interface and writes them to its JSON file.
package org.jalvirix.storage.config.handler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultIntArrayValue;
import org.jalvirix.storage.config.annotations.DefaultIntValue;
import org.jalvirix.storage.config.annotations.DefaultLongValue;
import org.jalvirix.storage.config.annotations.DefaultStringArrayValue;
import org.jalvirix.storage.config.annotations.DefaultStringValue;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.logging.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class StorageHandler<T extends ConfigInterface> implements InvocationHandler {

    private final File                file;
    private final Class<T>            configInterface;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public StorageHandler(File file, Class<T> configInterface) {
        this.file = file;
        this.configInterface = configInterface;
        JsonNode stored = null;
        if (file.exists()) {
            try {
                stored = JSonStorage.MAPPER.readTree(IO.readFile(file));
            } catch (IOException e) {
                Log.exception(e);
            }
        }
        for (Method m : configInterface.getMethods()) {
            String key = getKey(m);
            if (key == null || m.getParameterTypes().length > 0) {
                continue;
            }
            Object value = getDefault(m);
            if (stored instanceof ObjectNode && stored.has(key)) {
                try {
                    value = JSonStorage.MAPPER.convertValue(stored.get(key), JSonStorage.type(m.getGenericReturnType()));
                } catch (IllegalArgumentException e) {
                    Log.exception(e);
                }
            }
            values.put(key, value);
        }
    }

    public Class<T> getConfigInterface() {
        return configInterface;
    }

    /**
     * @return the entry name of a getter or setter: getFCGIPorts, isFoo and setFoo give fcgiports, foo and foo
     */
    private static String getKey(Method m) {
        String n = m.getName();
        for (String prefix : new String[] { "get", "is", "set" }) {
            if (n.startsWith(prefix) && n.length() > prefix.length() && !n.equals("getClass")) {
                return n.substring(prefix.length()).toLowerCase(java.util.Locale.ENGLISH);
            }
        }
        return null;
    }

    private static Object getDefault(Method m) {
        if (m.getAnnotation(DefaultStringValue.class) != null) {
            return m.getAnnotation(DefaultStringValue.class).value();
        }
        if (m.getAnnotation(DefaultIntValue.class) != null) {
            return m.getAnnotation(DefaultIntValue.class).value();
        }
        if (m.getAnnotation(DefaultLongValue.class) != null) {
            return m.getAnnotation(DefaultLongValue.class).value();
        }
        if (m.getAnnotation(DefaultIntArrayValue.class) != null) {
            return m.getAnnotation(DefaultIntArrayValue.class).value().clone();
        }
        if (m.getAnnotation(DefaultStringArrayValue.class) != null) {
            return m.getAnnotation(DefaultStringArrayValue.class).value().clone();
        }
        Type t = m.getReturnType();
        if (t == boolean.class) {
            return false;
        }
        if (t == int.class) {
            return 0;
        }
        if (t == long.class) {
            return 0l;
        }
        return null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("_getStorageHandler")) {
            return this;
        }
        if (name.equals("toString") && method.getParameterTypes().length == 0) {
            return JSonStorage.toString(values);
        }
        if (name.equals("hashCode") && method.getParameterTypes().length == 0) {
            return System.identityHashCode(proxy);
        }
        if (name.equals("equals") && method.getParameterTypes().length == 1) {
            return proxy == args[0];
        }
        String key = getKey(method);
        synchronized (values) {
            if (name.startsWith("set") && args != null && args.length == 1) {
                values.put(key, args[0]);
                write();
                return null;
            }
            return values.get(key);
        }
    }

    public void write() {
        synchronized (values) {
            JSonStorage.saveTo(file, values);
        }
    }
}
