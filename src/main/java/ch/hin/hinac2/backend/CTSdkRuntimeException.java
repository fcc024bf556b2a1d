/*
 * Unchecked exception that carries a message and its underlying cause.
 */
package ch.hin.hinac2.backend;

public class CTSdkRuntimeException extends RuntimeException {

    public CTSdkRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
