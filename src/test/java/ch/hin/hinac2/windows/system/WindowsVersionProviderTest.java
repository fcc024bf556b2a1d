/*
 * Checks that on systems other than Windows the version, terminal-server, server, privilege and
 * release detectors answer with their fallbacks: an empty version, false for each check, and
 * "unknown" as the release id.
 */
package ch.hin.hinac2.windows.system;

import ch.hin.hinac2.utils.OSHelper;
import ch.hin.hinac2.windows.utils.WindowsServerDetector;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class WindowsVersionProviderTest {

    @Test
    void otherSystemsAnswerWithoutNativeCalls() {
        // An assumption, not an assertion: on Windows the test is skipped rather than failed.
        assumeFalse(OSHelper.isWindows());
        WindowsVersionProvider provider = new WindowsVersionProvider();
        assertEquals(Optional.empty(), provider.getOSVersion());
        assertFalse(provider.isWindowsTerminalServer());
        assertFalse(new WindowsServerDetector().isWindowsServer());
        assertFalse(new WindowsPrivilegedExecutionDetector().isPrivileged());
        assertEquals("unknown", WindowsRelease.getReleaseId());
    }
}
