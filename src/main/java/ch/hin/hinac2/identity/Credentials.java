package ch.hin.hinac2.identity;

/**
 * The key pair of a legacy identity, each key in Base64.
 */
public class Credentials {

    private final String publicKeyBase64;
    private final String privateKeyBase64;

    public Credentials(String publicKeyBase64, String privateKeyBase64) {
        this.publicKeyBase64 = publicKeyBase64;
        this.privateKeyBase64 = privateKeyBase64;
    }

    public String getPublicKeyBase64() {
        return publicKeyBase64;
    }

    public String getPrivateKeyBase64() {
        return privateKeyBase64;
    }
}
