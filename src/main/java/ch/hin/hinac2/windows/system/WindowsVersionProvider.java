/*
 * Gives Windows facts to the platform-neutral OSVersionProvider interface. The build number comes
 * from the Win32 GetVersionEx call through JNA and is empty off Windows or when the call fails. A
 * terminal-server environment means a server edition in a remote session.
 */
package ch.hin.hinac2.windows.system;

import ch.hin.hinac2.system.OSVersionProvider;
import ch.hin.hinac2.windows.utils.WindowsRemoteSessionChecker;
import ch.hin.hinac2.windows.utils.WindowsServerDetector;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsVersionProvider implements OSVersionProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsVersionProvider.class);

    @Override
    public Optional<Long> getOSVersion() {
        if (!Platform.isWindows()) {
            LOGGER.error("Failed to determine Windows build number (Platform reported as non-Windows)");
            return Optional.empty();
        }

        WinNT.OSVERSIONINFO osInfo = new WinNT.OSVERSIONINFO();
        // GetVersionEx fills osInfo in place and returns false on failure, which leads to the
        // empty result below.
        if (Kernel32.INSTANCE.GetVersionEx(osInfo)) {
            return Optional.of(osInfo.dwBuildNumber.longValue());
        }

        LOGGER.error("Failed to determine Windows build number using GetVersionEx");
        return Optional.empty();
    }

    @Override
    public boolean isWindowsTerminalServer() {
        // && short-circuits, so the remote-session check runs only on server editions.
        return new WindowsServerDetector().isWindowsServer() && new WindowsRemoteSessionChecker().isRemoteSession();
    }
}
