/*
 * Reads the key names of a SafeNet token as aliases once its applet is selected and the PIN is
 * presented. It then makes private keys bound to that token by name.
 */
package kz.prilano.jce.provider;

import java.io.IOException;
import java.security.Key;

import kz.prilano.crypto.pcsc.android.CardException;
import kz.prilano.crypto.pcsc.safenet.TokenSafeNet;

/**
 * Ключи токена SafeNet. Псевдоним ключа - его имя на токене.
 */
public class JDKKeyStoreSafeNet extends JDKKeyStoreToken {
	private TokenSafeNet token;

	protected void loadToken(String reader) throws IOException, CardException {
		token = new TokenSafeNet(reader);
		// openApplet presents the PIN only when the selection answered 0x9000 and a password was
		// given.
		openApplet(token, token.selectAplet());
	}

	protected Key createKey(String alias, String pin) {
		return new JCESafeNetPrivateKey(token, alias, pin);
	}
}
