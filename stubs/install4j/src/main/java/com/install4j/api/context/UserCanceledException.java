// Plain stand-in for the installer builder's API, which no registry serves: the user canceled the installer.
package com.install4j.api.context;

public class UserCanceledException extends Exception {

    private static final long serialVersionUID = 1L;
}
