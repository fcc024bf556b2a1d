package ch.hin.hinac2.config.beans;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

/**
 * The SDK settings shipped in {@code ctsdk-config.json}. The links are keyed by environment name and
 * hold {@code <username>} where the username goes.
 */
public record CTSdkConfig(Map<String, String> loginLink,
                          Map<String, String> migrationLink,
                          long refreshSessionCacheSec,
                          long loginRefreshProfileDelayMs,
                          int migrationCheckTimeout,
                          URI statusCheckUri,
                          long requestFocusDelayMs) {

    public static CTSdkConfig readConfig() throws IOException {
        try (InputStream in = CTSdkConfig.class.getResourceAsStream("/ctsdk-config.json")) {
            if (in == null) {
                throw new IOException("ctsdk-config.json is missing");
            }
            return new ObjectMapper().readValue(in, CTSdkConfig.class);
        }
    }
}
