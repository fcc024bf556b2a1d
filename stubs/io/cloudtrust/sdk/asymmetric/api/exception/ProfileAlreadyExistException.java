// Stand-in for the vendor's asymmetric credential SDK, which no registry serves (see README).
package io.cloudtrust.sdk.asymmetric.api.exception;

public class ProfileAlreadyExistException extends AsymmetricSDKException {

    public ProfileAlreadyExistException(String message) {
        super(message);
    }
}
