// Stand-in for the vendor's asymmetric credential SDK, which no registry serves (see README).
package io.cloudtrust.sdk.asymmetric.api.exception;

public class NotInitializedException extends AsymmetricSDKException {

    public NotInitializedException(String message) {
        super(message);
    }
}
