package kz.prilano.jce.provider;

import java.security.PrivateKey;

import kz.prilano.crypto.pcsc.safenet.TokenSafeNet;

/**
 * Закрытый ключ на токене SafeNet: сам ключ не покидает токен, объект хранит токен, имя ключа и
 * PIN, которым ECGOST3410Signer повторно открывает доступ к ключу.
 */
public class JCESafeNetPrivateKey implements PrivateKey {
	private static final long serialVersionUID = 1L;

	private transient TokenSafeNet token;
	private String name;
	private String password;

	public JCESafeNetPrivateKey(TokenSafeNet token, String name, String password) {
		this.token = token;
		this.name = name;
		this.password = password;
	}

	public TokenSafeNet getToken() {
		return token;
	}

	public String getName() {
		return name;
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
