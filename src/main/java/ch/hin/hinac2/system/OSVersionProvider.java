package ch.hin.hinac2.system;

import java.util.Optional;

/**
 * Facts about the running operating system's version.
 */
public interface OSVersionProvider {

    /**
     * The build number, empty where it can't be read.
     */
    Optional<Long> getOSVersion();

    boolean isWindowsTerminalServer();
}
