package ch.hin.hinac2.windows.utils;

import ch.hin.hinac2.utils.OSHelper;

import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinUser;

public class WindowsRemoteSessionChecker {

    /**
     * True in a Remote Desktop session; false on other systems.
     */
    public boolean isRemoteSession() {
        if (!OSHelper.isWindows()) {
            return false;
        }
        return User32.INSTANCE.GetSystemMetrics(WinUser.SM_REMOTESESSION) != 0;
    }
}
