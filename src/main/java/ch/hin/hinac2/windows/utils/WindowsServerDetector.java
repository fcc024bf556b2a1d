/*
 * Reports whether the OS is Windows Server, returning false off Windows without calling Windows
 * APIs.
 */
package ch.hin.hinac2.windows.utils;

import ch.hin.hinac2.utils.OSHelper;

import com.sun.jna.platform.win32.VersionHelpers;

public class WindowsServerDetector {

    public boolean isWindowsServer() {
        if (!OSHelper.isWindows()) {
            return false;
        }

        return VersionHelpers.IsWindowsServer();
    }
}
