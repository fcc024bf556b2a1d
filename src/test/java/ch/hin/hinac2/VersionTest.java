/*
 * Checks the version strings and the user agent; the user-agent pattern requires Windows and an
 * x64 or x86 architecture.
 */
package ch.hin.hinac2;

import ch.hin.hinac2.version.CIVersion;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionTest {

    @Test
    void versionsAndUserAgent() {
        assertEquals(CIVersion.VERSION, Version.getVersion());
        assertEquals("4.0.0", Version.getDisplayVersion());
        String userAgent = Version.getUserAgent();
        assertTrue(userAgent.matches("AC2/4\\.0\\.0-0 \\(Windows .+; x(64|86)\\)"), userAgent);
        assertTrue(Version.isUserAgentHINClient(userAgent));
        // A string that carries the AC2 token only after another product's token does not count as
        // this client's user agent.
        assertFalse(Version.isUserAgentHINClient("Mozilla/5.0 AC2/4.0.0"));
    }
}
