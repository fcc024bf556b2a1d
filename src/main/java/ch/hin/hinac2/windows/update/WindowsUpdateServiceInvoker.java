package ch.hin.hinac2.windows.update;

import ch.hin.hinac2.update.UpdateServiceInvoker;

/**
 * Its work belongs to the larger program; this project only creates it in {@code AccessClient.beforeStart}.
 */
public class WindowsUpdateServiceInvoker implements UpdateServiceInvoker {
}
