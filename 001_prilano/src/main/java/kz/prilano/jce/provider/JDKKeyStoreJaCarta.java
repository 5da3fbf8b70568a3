package kz.prilano.jce.provider;

import java.io.IOException;
import java.security.Key;

import kz.prilano.crypto.pcsc.android.CardException;
import kz.prilano.crypto.pcsc.jacarta.TokenGammaJaCarta;

/**
 * Ключи токена JaCarta (и eToken) с апплетом GAMMA. Псевдоним ключа - его имя на токене.
 */
public class JDKKeyStoreJaCarta extends JDKKeyStoreToken {
	private TokenGammaJaCarta token;

	protected void loadToken(String reader) throws IOException, CardException {
		token = new TokenGammaJaCarta(reader);
		openApplet(token, token.selectApplet());
	}

	protected Key createKey(String alias, String pin) {
		return new JCEJaCartaPrivateKey(token, alias, pin);
	}
}
