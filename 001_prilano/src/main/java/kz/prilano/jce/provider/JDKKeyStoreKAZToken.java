package kz.prilano.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import kz.prilano.crypto.pcsc.ResponceCard;
import kz.prilano.crypto.pcsc.android.CardException;
import kz.prilano.crypto.pcsc.kztoken.TokenKzToken;

/**
 * Ключи токена KAZToken. Поток загрузки содержит имя считывателя (или его часть; без потока берется
 * первый считыватель), пароль - PIN пользователя, который предъявляется токену, если задан.
 * Псевдоним ключа - его идентификатор на токене (1..127) десятичным числом. Ключ, полученный с
 * паролем, хранит этот пароль как PIN, без пароля - PIN загрузки.
 */
public class JDKKeyStoreKAZToken extends JDKKeyStore {
	private TokenKzToken token;
	private final List<String> aliases = new ArrayList<String>();

	public void engineLoad(InputStream stream, char[] password) throws IOException {
		pass = getPassword(password);
		try {
			token = new TokenKzToken(stream == null ? null : readString(stream));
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
		} catch (CardException e) {
			throw new IOException("Token error " + e.getMessage(), e);
		}
	}

	public Key engineGetKey(String alias, char[] password) {
		if (!aliases.contains(alias)) {
			return null;
		}
		return new JCEKAZTokenPrivateKey(token, (byte) Integer.parseInt(alias), password == null ? pass : new String(password));
	}

	public Enumeration<String> engineAliases() {
		return Collections.enumeration(aliases);
	}

	public int engineSize() {
		return aliases.size();
	}
}
