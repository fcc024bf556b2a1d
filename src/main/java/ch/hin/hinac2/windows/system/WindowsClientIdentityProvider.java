package ch.hin.hinac2.windows.system;

import ch.hin.hinac2.system.ClientIdentityProvider;

/**
 * Its work belongs to the larger program; this project only creates it in {@code AccessClient.beforeStart}.
 */
public class WindowsClientIdentityProvider implements ClientIdentityProvider {
}
