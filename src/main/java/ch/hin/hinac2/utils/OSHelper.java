package ch.hin.hinac2.utils;

import java.nio.file.Path;

/**
 * Facts about the operating system and the program's directories.
 */
public class OSHelper {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    private OSHelper() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean is64Bit() {
        return System.getProperty("os.arch", "").contains("64");
    }

    /**
     * Set with the system property {@code hinac2.enterpriseMode=true}.
     */
    public static boolean isEnterpriseModeEnabled() {
        return Boolean.getBoolean("hinac2.enterpriseMode");
    }

    /**
     * {@code %APPDATA%\hinac2} on Windows, else {@code ~/.hinac2}; read on every call.
     */
    public static Path getConfigDirectory() {
        String appData = System.getenv("APPDATA");
        if (isWindows() && appData != null) {
            return Path.of(appData, "hinac2");
        }
        return Path.of(System.getProperty("user.home"), ".hinac2");
    }

    /**
     * Holds the files of a running instance, such as its pipe.
     */
    public static Path getRuntimeDirectory() {
        return getConfigDirectory().resolve("run");
    }
}
