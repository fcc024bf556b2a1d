package ch.hin.hinac2.system;

import java.nio.file.Path;

/**
 * Its work belongs to the larger program; this project only creates it in {@code AccessClient.beforeStart}.
 */
public class RuntimePropertiesImpl {

    public RuntimePropertiesImpl(Path runtimeDirectory) {
    }
}
