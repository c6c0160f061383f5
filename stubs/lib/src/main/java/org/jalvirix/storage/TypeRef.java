// Stand-in for the outside utility library: keeps the generic type that a subclass names, for JSonStorage.
package org.jalvirix.storage;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class TypeRef<T> {

    private final Type type;

    protected TypeRef() {
        Type superClass = getClass().getGenericSuperclass();
        while (!(superClass instanceof ParameterizedType)) {
            superClass = ((Class<?>) superClass).getGenericSuperclass();
        }
        this.type = ((ParameterizedType) superClass).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
