package kz.prilano.jce.exception;

/**
 * Ошибка аппаратного носителя ключа (токена).
 */
public class JCEHardwareException extends RuntimeException {

    public JCEHardwareException(String message) {
        super(message);
    }
}
