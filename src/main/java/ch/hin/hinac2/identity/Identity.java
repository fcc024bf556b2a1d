package ch.hin.hinac2.identity;

/**
 * A legacy identity with its key pair, ready to migrate into the SDK.
 */
public class Identity {

    private final String hinId;
    private final Credentials credentials;

    public Identity(String hinId, Credentials credentials) {
        this.hinId = hinId;
        this.credentials = credentials;
    }

    public String getHinId() {
        return hinId;
    }

    public Credentials getCredentials() {
        return credentials;
    }
}
