/*
 * Holds tri-state flags, where NOTSET means no preference, and a set of parent ids normalized to
 * lower case. The setters turn a null flag into NOTSET and an empty id set into null, so readers
 * see NOTSET rather than null for flags and null rather than an empty set for ids.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.HashSet;
import java.util.Locale;

import org.jalvirix.storage.Storable;

/**
 * Server option flags for operating system and bitness, plus a list of parent
 * ids.
 */
public class ServerOptions implements Storable {

    public static enum BooleanTristate {
        TRUE,
        FALSE,
        NOTSET;

        /**
         * Maps null to NOTSET and TRUE to TRUE; both FALSE and NOTSET come back as FALSE, so
         * NOTSET does not map to itself.
         */
        public static BooleanTristate convert(BooleanTristate in) {
            if (in == null) {
                return NOTSET;
            }
            if (TRUE.equals(in)) {
                return TRUE;
            }
            return FALSE;
        }

        /**
         * Bridges a nullable Boolean: null gives NOTSET, true gives TRUE and false gives FALSE.
         */
        public static BooleanTristate get(Boolean b) {
            if (b == null) {
                return NOTSET;
            }
            if (b == true) {
                return TRUE;
            }
            return FALSE;
        }

        /**
         * Treats a missing value the same as TRUE: null, NOTSET and TRUE return true, and only
         * FALSE returns false.
         */
        public static boolean isTrueOrNull(BooleanTristate value) {
            return value == null || value == NOTSET || value == TRUE;
        }

    }

    /**
     * Every flag starts as NOTSET; the fields are protected, so subclasses can assign them without
     * the setters' null handling.
     */
    protected BooleanTristate        windows      = BooleanTristate.NOTSET;
    protected BooleanTristate        os64Bit      = BooleanTristate.NOTSET;
    protected BooleanTristate        os32Bit      = BooleanTristate.NOTSET;
    protected BooleanTristate        jvm64Bit     = BooleanTristate.NOTSET;
    protected BooleanTristate        jvm32Bit     = BooleanTristate.NOTSET;
    protected BooleanTristate        linux        = BooleanTristate.NOTSET;
    /**
     * Null here stands for no ids, because setParentIDList never stores an empty set.
     */
    protected HashSet<String>        parentIDList = null;

    protected BooleanTristate        mac          = BooleanTristate.NOTSET;

    public BooleanTristate getJvm32Bit() {
        return jvm32Bit;
    }

    public BooleanTristate getJvm64Bit() {
        return jvm64Bit;
    }

    public BooleanTristate getLinux() {
        return linux;
    }

    public BooleanTristate getMac() {
        return mac;
    }

    public BooleanTristate getOs32Bit() {
        return os32Bit;
    }

    public BooleanTristate getOs64Bit() {
        return os64Bit;
    }

    public HashSet<String> getParentIDList() {
        return parentIDList;
    }

    public BooleanTristate getWindows() {
        return windows;
    }

    public void setJvm32Bit(BooleanTristate jvm32Bit) {
        if (jvm32Bit == null) {
            jvm32Bit = BooleanTristate.NOTSET;
        }
        this.jvm32Bit = jvm32Bit;
    }

    public void setJvm64Bit(BooleanTristate jvm64Bit) {
        if (jvm64Bit == null) {
            jvm64Bit = BooleanTristate.NOTSET;
        }
        this.jvm64Bit = jvm64Bit;
    }

    public void setLinux(BooleanTristate linux) {
        if (linux == null) {
            linux = BooleanTristate.NOTSET;
        }
        this.linux = linux;
    }

    public void setMac(BooleanTristate mac) {
        if (mac == null) {
            mac = BooleanTristate.NOTSET;
        }
        this.mac = mac;
    }

    public void setOs32Bit(BooleanTristate os32Bit) {
        if (os32Bit == null) {
            os32Bit = BooleanTristate.NOTSET;
        }
        this.os32Bit = os32Bit;
    }

    public void setOs64Bit(BooleanTristate os64Bit) {
        if (os64Bit == null) {
            os64Bit = BooleanTristate.NOTSET;
        }
        this.os64Bit = os64Bit;
    }

    /**
     * Ids are lower-cased with Locale.ENGLISH so the result does not depend on the default locale,
     * and entries that differ only in case merge: {"Ab", "aB"} becomes {"ab"}. The stored set is a
     * new object, so later changes to the argument do not affect it.
     */
    public void setParentIDList(HashSet<String> parentIDList) {
        if (parentIDList == null || parentIDList.size() == 0) {
            this.parentIDList = null;
        } else {
            HashSet<String> ret = new HashSet<String>();
            for (String id : parentIDList) {
                ret.add(id.toLowerCase(Locale.ENGLISH));
            }
            this.parentIDList = new HashSet<String>(ret);
        }
    }

    public void setWindows(BooleanTristate windows) {
        if (windows == null) {
            windows = BooleanTristate.NOTSET;
        }
        this.windows = windows;
    }

}
