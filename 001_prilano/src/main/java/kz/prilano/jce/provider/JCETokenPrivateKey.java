package kz.prilano.jce.provider;

import java.security.PrivateKey;

/**
 * Закрытый ключ на токене: сам ключ не покидает токен, объект хранит токен и PIN, которым
 * ECGOST3410Signer повторно открывает доступ к ключу.
 */
public abstract class JCETokenPrivateKey<T> implements PrivateKey {
	private static final long serialVersionUID = 1L;

	private transient T token;
	private String password;

	protected JCETokenPrivateKey(T token, String password) {
		this.token = token;
		this.password = password;
	}

	public T getToken() {
		return token;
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
