/*
 * Checked exception for config read or save failures, keeping the cause.
 */
package ch.hin.hinac2.config;

public class ConfigurationException extends Exception {

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
