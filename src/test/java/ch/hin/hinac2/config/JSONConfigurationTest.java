/*
 * Checks that a fresh JSONConfiguration starts with German and PROD, and that a migration state
 * saved for TEST is read back by a second instance from the same home.
 */
package ch.hin.hinac2.config;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.config.beans.CTSdkMigrationState;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSONConfigurationTest {

    @Test
    void defaultsThenSavedStateOutlivesReload(@TempDir Path home) throws Exception {
        // Points the configuration at an empty temporary home, so the defaults come from code
        // rather than from an existing file.
        System.setProperty("user.home", home.toString());
        JSONConfiguration configuration = new JSONConfiguration();
        assertEquals("de", configuration.getConfig().getLanguage());
        assertEquals(HINEnv.PROD, configuration.getConfig().getHINEnv());

        configuration.getConfig().setMigrated(HINEnv.TEST, CTSdkMigrationState.MIGRATED);
        configuration.save();
        // A new instance reads the file again, so this proves save wrote the state to disk.
        assertEquals(CTSdkMigrationState.MIGRATED, new JSONConfiguration().getConfig().getMigrated(HINEnv.TEST));
    }
}
