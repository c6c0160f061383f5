// Stand-in for the outside utility library: class checks.
package org.jalvirix.utils.reflection;

public class Clazz {

    public static boolean isEnum(Class<?> type) {
        return type != null && type.isEnum();
    }
}
