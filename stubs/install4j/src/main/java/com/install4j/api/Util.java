// Plain stand-in for the installer builder's API, which no registry serves: logging.
package com.install4j.api;

public class Util {

    public static void log(Throwable e) {
        e.printStackTrace();
    }
}
