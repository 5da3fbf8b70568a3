/*
 * Identifies a SafeNet key by the name the applet uses for it. The token and the PIN are kept by
 * JCETokenPrivateKey.
 */
package kz.prilano.jce.provider;

import kz.prilano.crypto.pcsc.safenet.TokenSafeNet;

/**
 * Закрытый ключ на токене SafeNet, по имени ключа.
 */
public class JCESafeNetPrivateKey extends JCETokenPrivateKey<TokenSafeNet> {
	private static final long serialVersionUID = 1L;

	private String name;

	public JCESafeNetPrivateKey(TokenSafeNet token, String name, String password) {
		super(token, password);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
