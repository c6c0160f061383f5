/*
 * String values for command-line switches and status words used by the update launcher. SelfTest
 * puts a dash in front of SELFUPDATE_ERROR and AFTER_SELF_UPDATE when it restarts the installed
 * jar.
 */
package org.fenreto.update.launcher;

public class CommandSwitchConstants {
    public static final String UPDATE             = "update";
    public static final String SELFTEST           = "selftest";
    public static final String SELFUPDATE_ERROR   = "selfupdateerror";
    public static final String AFTER_SELF_UPDATE  = "afterupdate";
    public static final String OK                 = "OK";
    public static final String RESCAN_PLUGINS     = "scanplugins";
    public static final String RESCAN_EXTENSIONS  = "scanextensions";
    public static final String UPDATED            = "updateinstalled";
    public static final String DEBUG              = "debug";
}
