package ch.hin.hinac2.config;

import ch.hin.hinac2.config.beans.Config;

/**
 * The program's settings, loaded once and saved on change.
 */
public interface Configuration {

    Config getConfig();

    void save() throws ConfigurationException;
}
