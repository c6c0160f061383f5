// Stand-in for the outside utility library: marks a config that is stored as plain JSON (this stand-in stores every config so).
package org.jalvirix.storage.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PlainStorage {
}
