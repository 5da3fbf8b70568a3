/*
 * Unchecked CSP failure. The first constructor appends the resolved error text in brackets and
 * keeps the resolver, while the cause constructor leaves errorRes null.
 */
package kz.prilano.jce.exception;

import kz.prilano.tumarcsp.ErrorResolver;

/**
 * Ошибка вызова CSP с ее кодом.
 */
public class CSPException extends RuntimeException {
    public ErrorResolver errorRes;

    public CSPException(ErrorResolver errorRes, String message) {
        super(message + "[" + errorRes.errorStr + "]");
        this.errorRes = errorRes;
    }

    public CSPException(Throwable cause) {
        super(cause);
    }
}
