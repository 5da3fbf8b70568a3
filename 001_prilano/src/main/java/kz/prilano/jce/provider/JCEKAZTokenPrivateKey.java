package kz.prilano.jce.provider;

import kz.prilano.crypto.pcsc.kztoken.TokenKzToken;

/**
 * Закрытый ключ на токене KAZToken, по идентификатору ключа; PIN - пользователя.
 */
public class JCEKAZTokenPrivateKey extends JCETokenPrivateKey<TokenKzToken> {
	private static final long serialVersionUID = 1L;

	private byte idKey;

	public JCEKAZTokenPrivateKey(TokenKzToken token, byte idKey, String password) {
		super(token, password);
		this.idKey = idKey;
	}

	public byte getIdKey() {
		return idKey;
	}
}
