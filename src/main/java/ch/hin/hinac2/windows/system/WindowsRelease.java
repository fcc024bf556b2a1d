/*
 * Reads the Windows release ID from the HKLM CurrentVersion registry key through JNA, and falls
 * back to a fixed text off Windows or when the read fails.
 */
package ch.hin.hinac2.windows.system;

import ch.hin.hinac2.utils.OSHelper;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

public class WindowsRelease {

    private static final String CURRENT_VERSION_KEY = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";

    private WindowsRelease() {
    }

    /**
     * The release ID from the registry, such as "2009"; "unknown" where it can't be read.
     */
    public static String getReleaseId() {
        if (!OSHelper.isWindows()) {
            return "unknown";
        }
        try {
            // registryGetStringValue throws Win32Exception when the key or the ReleaseId value is
            // missing, and the catch turns that into the same fallback.
            return Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, CURRENT_VERSION_KEY, "ReleaseId");
        } catch (Win32Exception e) {
            return "unknown";
        }
    }
}
