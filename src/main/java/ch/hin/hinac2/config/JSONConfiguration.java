/*
 * Reads config.json from the OS config directory once, in the constructor, into a Config that this
 * object keeps for its whole life. getConfig returns that same mutable object, so changes made
 * through it reach the file on the next save. Read and write failures are wrapped in
 * ConfigurationException.
 */
package ch.hin.hinac2.config;

import ch.hin.hinac2.config.beans.Config;
import ch.hin.hinac2.utils.OSHelper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the config in {@code config.json} of the config directory; a missing file gives the defaults.
 */
public class JSONConfiguration implements Configuration {

    private static final Logger LOGGER = LoggerFactory.getLogger(JSONConfiguration.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The path is fixed when the object is created.
     */
    private final Path file = OSHelper.getConfigDirectory().resolve("config.json");
    private final Config config;

    public JSONConfiguration() throws ConfigurationException {
        try {
            // A missing file yields a fresh Config with its defaults. A file that exists but
            // cannot be parsed throws instead of falling back to the defaults.
            config = Files.exists(file) ? MAPPER.readValue(file.toFile(), Config.class) : new Config();
        } catch (IOException e) {
            throw new ConfigurationException("Unable to read " + file, e);
        }
        LOGGER.info("Configuration loaded from {}", file);
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public synchronized void save() throws ConfigurationException {
        try {
            // Creates the config directory first, so the first save works even before it exists.
            Files.createDirectories(file.getParent());
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), config);
        } catch (IOException e) {
            throw new ConfigurationException("Unable to save " + file, e);
        }
    }
}
