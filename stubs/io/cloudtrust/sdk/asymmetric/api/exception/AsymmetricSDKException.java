// Stand-in for the vendor's asymmetric credential SDK, which no registry serves (see README).
package io.cloudtrust.sdk.asymmetric.api.exception;

/**
 * Base of every error the SDK reports.
 */
public class AsymmetricSDKException extends Exception {

    public AsymmetricSDKException(String message) {
        super(message);
    }

    public AsymmetricSDKException(String message, Throwable cause) {
        super(message, cause);
    }
}
