package ch.hin.hinac2.backend;

/**
 * Told when SDK profiles were added, changed or removed; may be called off the FX thread.
 */
public interface CTSdkListener {

    void onProfilesUpdated();
}
