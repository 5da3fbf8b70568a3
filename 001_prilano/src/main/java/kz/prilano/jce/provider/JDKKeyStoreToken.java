package kz.prilano.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import kz.prilano.crypto.pcsc.AppletToken;
import kz.prilano.crypto.pcsc.ResponceCard;
import kz.prilano.crypto.pcsc.android.CardException;

/**
 * Ключи токена. Поток загрузки содержит имя считывателя (или его часть; без потока берется первый
 * считыватель), пароль - PIN, который предъявляется токену, если задан. Ключ, полученный с паролем,
 * хранит этот пароль как PIN, без пароля - PIN загрузки.
 */
public abstract class JDKKeyStoreToken extends JDKKeyStore {
	protected List<String> aliases = new ArrayList<String>();

	protected abstract void loadToken(String reader) throws IOException, CardException;

	protected abstract Key createKey(String alias, String pin);

	public void engineLoad(InputStream stream, char[] password) throws IOException {
		pass = getPassword(password);
		try {
			loadToken(stream == null ? null : readString(stream));
		} catch (CardException e) {
			throw new IOException("Token error " + e.getMessage(), e);
		}
	}

	/**
	 * После выбора апплета предъявляет PIN и читает имена ключей - псевдонимы.
	 */
	protected void openApplet(AppletToken token, ResponceCard selected) throws IOException, CardException {
		if (selected.getRetCode() == 0x9000 && pass.length() > 0) {
			selected = token.verifyPin(pass);
		}
		if (selected.getRetCode() != 0x9000) {
			throw new IOException("Token error [" + selected.getRetCode() + "]");
		}
		aliases = token.getKeyNames();
	}

	public Key engineGetKey(String alias, char[] password) {
		if (!aliases.contains(alias)) {
			return null;
		}
		return createKey(alias, password == null ? pass : new String(password));
	}

	public Enumeration<String> engineAliases() {
		return Collections.enumeration(aliases);
	}

	public int engineSize() {
		return aliases.size();
	}

	/**
	 * Токен не хранит сертификатов: null.
	 */
	public Certificate engineGetCertificate(String alias) {
		return null;
	}

	/**
	 * Цепочка из одного сертификата ключа, null без него.
	 */
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate cert = engineGetCertificate(alias);
		return cert == null ? null : new Certificate[]{cert};
	}

	/**
	 * Токен не хранит дат создания ключей: null.
	 */
	public Date engineGetCreationDate(String alias) {
		return null;
	}
}
