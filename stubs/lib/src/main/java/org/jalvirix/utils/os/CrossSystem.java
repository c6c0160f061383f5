// Stand-in for the outside utility library: the operating system and architecture this JVM runs on.
package org.jalvirix.utils.os;

import java.io.File;
import java.util.Locale;

public class CrossSystem {

    public static enum OSFamily {
        WINDOWS,
        MAC,
        LINUX,
        OTHERS
    }

    public static enum OperatingSystem {
        WINDOWS(OSFamily.WINDOWS),
        MAC(OSFamily.MAC),
        LINUX(OSFamily.LINUX),
        OTHERS(OSFamily.OTHERS);

        private final OSFamily family;

        private OperatingSystem(OSFamily family) {
            this.family = family;
        }

        public OSFamily getFamily() {
            return family;
        }
    }

    public static enum ARCHFamily {
        X86,
        ARM,
        PPC,
        SPARC,
        NA
    }

    public static final OperatingSystem OS   = detectOS();
    public static final ARCHFamily      ARCH = detectArch();

    private static OperatingSystem detectOS() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (os.contains("windows")) {
            return OperatingSystem.WINDOWS;
        }
        if (os.contains("mac") || os.contains("darwin")) {
            return OperatingSystem.MAC;
        }
        if (os.contains("linux")) {
            return OperatingSystem.LINUX;
        }
        return OperatingSystem.OTHERS;
    }

    private static ARCHFamily detectArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);
        if (arch.contains("86") || arch.contains("amd64")) {
            return ARCHFamily.X86;
        }
        if (arch.contains("arm") || arch.contains("aarch")) {
            return ARCHFamily.ARM;
        }
        if (arch.contains("ppc") || arch.contains("power")) {
            return ARCHFamily.PPC;
        }
        if (arch.contains("sparc")) {
            return ARCHFamily.SPARC;
        }
        return ARCHFamily.NA;
    }

    public static boolean isWindows() {
        return OS.getFamily() == OSFamily.WINDOWS;
    }

    public static boolean isMac() {
        return OS.getFamily() == OSFamily.MAC;
    }

    public static boolean isLinux() {
        return OS.getFamily() == OSFamily.LINUX;
    }

    /**
     * On Windows a 32 bit JVM on a 64 bit system still sees PROGRAMFILES(X86); elsewhere the JVM's data model is taken.
     */
    public static boolean is64BitOperatingSystem() {
        if (isWindows()) {
            return System.getenv("ProgramFiles(x86)") != null;
        }
        return System.getProperty("os.arch", "").contains("64");
    }

    /**
     * @return the java binary of the running JVM
     */
    public static String getJavaBinary() {
        File bin = new File(new File(System.getProperty("java.home"), "bin"), isWindows() ? "java.exe" : "java");
        return bin.exists() ? bin.getAbsolutePath() : "java";
    }

    public static boolean isOS2() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).contains("os/2");
    }
}
