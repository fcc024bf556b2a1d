package ch.hin.hinac2.windows.system;

import ch.hin.hinac2.system.AutostartProvider;

/**
 * Its work belongs to the larger program; this project only creates it in {@code AccessClient.beforeStart}.
 */
public class WindowsAutostartProvider implements AutostartProvider {
}
