// Stand-in for the outside utility library: writes one bean property through its setter.
package org.jalvirix.storage.simplejson.mapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Setter {

    private final Method method;

    public Setter(Method method) {
        this.method = method;
    }

    public void setValue(Object object, Object value) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        method.invoke(object, value);
    }
}
