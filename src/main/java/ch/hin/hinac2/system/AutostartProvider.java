package ch.hin.hinac2.system;

/**
 * Its work belongs to the larger program; this project only creates it in {@code AccessClient.beforeStart}.
 */
public interface AutostartProvider {
}
