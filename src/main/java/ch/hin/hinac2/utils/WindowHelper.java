package ch.hin.hinac2.utils;

/**
 * Its work belongs to the larger program; this project only creates it in {@code AccessClient.beforeStart}.
 */
public interface WindowHelper {
}
