// Stand-in for the vendor's asymmetric credential SDK, which no registry serves (see README).
package io.cloudtrust.sdk.asymmetric.api.exception;

public class UserTemporarilyLockedException extends AsymmetricSDKException {

    public UserTemporarilyLockedException(String message) {
        super(message);
    }
}
