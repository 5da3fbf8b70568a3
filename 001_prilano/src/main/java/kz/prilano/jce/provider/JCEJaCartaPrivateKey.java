package kz.prilano.jce.provider;

import kz.prilano.crypto.pcsc.jacarta.TokenGammaJaCarta;

/**
 * Закрытый ключ на токене JaCarta или eToken, по имени ключа.
 */
public class JCEJaCartaPrivateKey extends JCETokenPrivateKey<TokenGammaJaCarta> {
	private static final long serialVersionUID = 1L;

	private String name;

	public JCEJaCartaPrivateKey(TokenGammaJaCarta token, String name, String password) {
		super(token, password);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
