package kz.prilano.jce.provider;

import java.security.PrivateKey;

import kz.prilano.crypto.pcsc.jacarta.TokenGammaJaCarta;

/**
 * Закрытый ключ на токене JaCarta или eToken: сам ключ не покидает токен, объект хранит токен,
 * имя ключа и PIN, которым ECGOST3410Signer повторно открывает доступ к ключу.
 */
public class JCEJaCartaPrivateKey implements PrivateKey {
	private static final long serialVersionUID = 1L;

	private transient TokenGammaJaCarta token;
	private String name;
	private String password;

	public JCEJaCartaPrivateKey(TokenGammaJaCarta token, String name, String password) {
		this.token = token;
		this.name = name;
		this.password = password;
	}

	public TokenGammaJaCarta getToken() {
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
