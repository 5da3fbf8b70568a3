package kz.prilano.jce.provider;

import java.io.IOException;
import java.security.Key;
import java.security.cert.Certificate;

import kz.prilano.crypto.pcsc.ResponceCard;
import kz.prilano.crypto.pcsc.android.CardException;
import kz.prilano.crypto.pcsc.kztoken.TokenKzToken;
import kz.prilano.tumarcsp.CSPUtil;

/**
 * Ключи токена KAZToken; пароль - PIN пользователя. Псевдоним ключа - его идентификатор на токене
 * (1..127) десятичным числом.
 */
public class JDKKeyStoreKAZToken extends JDKKeyStoreToken {
	private TokenKzToken token;

	protected void loadToken(String reader) throws IOException, CardException {
		token = new TokenKzToken(reader);
		if (pass.length() > 0) {
			ResponceCard responceCard = token.verifyPin((byte) 0x02, pass);
			if (responceCard.getRetCode() != 0x9000) {
				throw new IOException("Token error, password not correct [" + responceCard.getRetCode() + "]");
			}
		}
		// Ids from 0x80 up are not used: TokenKzToken extends them with their sign into file IDs.
		for (int id = 1; id < 0x80; id++) {
			if (token.isObjectExists((byte) id, (short) 0)) {
				aliases.add(Integer.toString(id));
			}
		}
	}

	protected Key createKey(String alias, String pin) {
		return new JCEKAZTokenPrivateKey(token, (byte) Integer.parseInt(alias), pin);
	}

	/**
	 * Сертификат, записанный на токен для ключа с этим идентификатором, или null.
	 */
	public Certificate engineGetCertificate(String alias) {
		if (!aliases.contains(alias)) {
			return null;
		}
		byte id = (byte) Integer.parseInt(alias);
		try {
			if (!token.isObjectExists(id, (short) 2)) {
				return null;
			}
			return CSPUtil.getCertFromByteArray(token.getCertificate(id).getData());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
