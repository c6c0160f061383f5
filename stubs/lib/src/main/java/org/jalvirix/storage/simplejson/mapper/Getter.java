// Stand-in for the outside utility library: reads one bean property through its getter.
package org.jalvirix.storage.simplejson.mapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Getter {

    private final Method method;

    public Getter(Method method) {
        this.method = method;
    }

    public Object getValue(Object object) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        return method.invoke(object);
    }
}
