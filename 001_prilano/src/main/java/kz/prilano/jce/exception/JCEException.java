/*
 * Unchecked provider error that carries a message and, optionally, its cause.
 */
package kz.prilano.jce.exception;

public class JCEException extends RuntimeException {

    public JCEException(String message) {
        super(message);
    }

    public JCEException(String message, Throwable cause) {
        super(message, cause);
    }
}
