package ch.hin.hinac2.update;

/**
 * Its work belongs to the larger program; this project only creates it in {@code AccessClient.beforeStart}.
 */
public interface UpdateServiceInvoker {
}
