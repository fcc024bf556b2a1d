// Stand-in for the vendor's asymmetric credential SDK, which no registry serves (see README).
package io.cloudtrust.sdk.asymmetric.api.exception;

public class UnknownCredentialException extends AsymmetricSDKException {

    public UnknownCredentialException(String message) {
        super(message);
    }
}
