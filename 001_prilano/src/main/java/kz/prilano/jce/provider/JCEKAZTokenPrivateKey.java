package kz.prilano.jce.provider;

import java.security.PrivateKey;

import kz.prilano.crypto.pcsc.kztoken.TokenKzToken;

/**
 * Закрытый ключ на токене KAZToken: сам ключ не покидает токен, объект хранит токен,
 * идентификатор ключа и PIN пользователя, которым ECGOST3410Signer повторно открывает доступ.
 */
public class JCEKAZTokenPrivateKey implements PrivateKey {
	private static final long serialVersionUID = 1L;

	private transient TokenKzToken token;
	private byte idKey;
	private String password;

	public JCEKAZTokenPrivateKey(TokenKzToken token, byte idKey, String password) {
		this.token = token;
		this.idKey = idKey;
		this.password = password;
	}

	public TokenKzToken getToken() {
		return token;
	}

	public byte getIdKey() {
		return idKey;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String getAlgorithm() {
		return "ECGAMMAKEY";
	}

	/**
	 * Ключ не экспортируется.
	 */
	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
