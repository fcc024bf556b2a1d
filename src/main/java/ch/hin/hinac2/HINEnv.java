package ch.hin.hinac2;

/**
 * The sign-in environments; {@code CTSdkServiceImpl} mirrors these names.
 */
public enum HINEnv {
    HINID_STAGING(false),
    DEV(true),
    LAB(true),
    TEST(false),
    INT(false),
    PREPROD(false),
    PROD(false);

    private final boolean tlsTrustDisabled;

    HINEnv(boolean tlsTrustDisabled) {
        this.tlsTrustDisabled = tlsTrustDisabled;
    }

    /**
     * True for the development environments, whose servers use certificates that are not trusted.
     */
    public boolean isTLSTrustDisabled() {
        return tlsTrustDisabled;
    }
}
