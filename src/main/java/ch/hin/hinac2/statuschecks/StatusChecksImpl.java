package ch.hin.hinac2.statuschecks;

import ch.hin.hinac2.system.RuntimePropertiesImpl;

/**
 * Its work belongs to the larger program; this project only creates it in {@code AccessClient.beforeStart}.
 */
public class StatusChecksImpl {

    public StatusChecksImpl(RuntimePropertiesImpl runtimeProperties) {
    }
}
