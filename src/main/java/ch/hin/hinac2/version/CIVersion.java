/*
 * Holds a fixed version string as a static constant; no instances exist.
 */
package ch.hin.hinac2.version;

public class CIVersion {
    public static final String VERSION = "4.0.0-0";

    private CIVersion() {
        // prevent instantiation
    }
}
