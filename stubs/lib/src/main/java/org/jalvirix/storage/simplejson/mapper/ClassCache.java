// Stand-in for the outside utility library: the getters and setters of a bean class by property name.
package org.jalvirix.storage.simplejson.mapper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

public class ClassCache {

    private static final HashMap<Class<?>, ClassCache> CACHE = new HashMap<Class<?>, ClassCache>();

    public static synchronized ClassCache getClassCache(Class<?> clazz) {
        ClassCache ret = CACHE.get(clazz);
        if (ret == null) {
            ret = new ClassCache(clazz);
            CACHE.put(clazz, ret);
        }
        return ret;
    }

    private final HashMap<String, Getter> getters = new HashMap<String, Getter>();
    private final HashMap<String, Setter> setters = new HashMap<String, Setter>();

    /**
     * getFooBar and isFooBar give the getter of fooBar, setFooBar its setter: the names JSonStorage writes
     */
    private ClassCache(Class<?> clazz) {
        for (Method m : clazz.getMethods()) {
            String n = m.getName();
            if (n.startsWith("get") && n.length() > 3 && m.getParameterTypes().length == 0 && !n.equals("getClass")) {
                getters.put(key(n.substring(3)), new Getter(m));
            } else if (n.startsWith("is") && n.length() > 2 && m.getParameterTypes().length == 0) {
                getters.put(key(n.substring(2)), new Getter(m));
            } else if (n.startsWith("set") && n.length() > 3 && m.getParameterTypes().length == 1) {
                setters.put(key(n.substring(3)), new Setter(m));
            }
        }
    }

    public Getter getGetter(String key) {
        return getters.get(key);
    }

    public Setter getSetter(String key) {
        return setters.get(key);
    }

    private static String key(String name) {
        return name.substring(0, 1).toLowerCase(Locale.ENGLISH) + name.substring(1);
    }
}
