package ch.hin.hinac2.windows.system;

import ch.hin.hinac2.utils.OSHelper;

import com.sun.jna.platform.win32.Advapi32Util;

public class WindowsPrivilegedExecutionDetector {

    /**
     * True when the process runs elevated (as administrator); false on other systems.
     */
    public boolean isPrivileged() {
        if (!OSHelper.isWindows()) {
            return false;
        }
        return Advapi32Util.isCurrentProcessElevated();
    }
}
