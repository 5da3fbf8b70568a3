package kz.prilano.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import kz.prilano.crypto.pcsc.ResponceCard;
import kz.prilano.crypto.pcsc.android.CardException;
import kz.prilano.crypto.pcsc.jacarta.TokenGammaJaCarta;

/**
 * Ключи токена JaCarta (и eToken) с апплетом GAMMA. Поток загрузки содержит имя считывателя (или его часть; без потока
 * берется первый считыватель), пароль - PIN, который предъявляется токену, если задан. Псевдоним
 * ключа - его имя на токене. Ключ, полученный с паролем, хранит этот пароль как PIN, без пароля -
 * PIN загрузки.
 */
public class JDKKeyStoreJaCarta extends JDKKeyStore {
	private TokenGammaJaCarta token;
	private List<String> aliases;

	public void engineLoad(InputStream stream, char[] password) throws IOException {
		pass = getPassword(password);
		try {
			token = new TokenGammaJaCarta(stream == null ? null : readString(stream));
			ResponceCard responceCard = token.selectApplet();
			if (responceCard.getRetCode() == 0x9000 && pass.length() > 0) {
				responceCard = token.verifyPin(pass);
			}
			if (responceCard.getRetCode() != 0x9000) {
				throw new IOException("Token error [" + responceCard.getRetCode() + "]");
			}
			aliases = token.getKeyNames();
		} catch (CardException e) {
			throw new IOException("Token error " + e.getMessage(), e);
		}
	}

	public Key engineGetKey(String alias, char[] password) {
		if (!aliases.contains(alias)) {
			return null;
		}
		return new JCEJaCartaPrivateKey(token, alias, password == null ? pass : new String(password));
	}

	public Enumeration<String> engineAliases() {
		return Collections.enumeration(aliases);
	}

	public int engineSize() {
		return aliases.size();
	}
}
