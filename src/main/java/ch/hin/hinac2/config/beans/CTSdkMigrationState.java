package ch.hin.hinac2.config.beans;

/**
 * Whether sign-in for an environment still uses the legacy identities or the SDK profiles.
 */
public enum CTSdkMigrationState {
    LEGACY,
    MIGRATED;

    public boolean useSdk() {
        return this == MIGRATED;
    }
}
