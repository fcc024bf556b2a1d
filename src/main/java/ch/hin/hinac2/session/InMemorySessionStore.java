package ch.hin.hinac2.session;

/**
 * Its work belongs to the larger program; this project only creates it in {@code AccessClient.beforeStart}.
 */
public class InMemorySessionStore {
}
