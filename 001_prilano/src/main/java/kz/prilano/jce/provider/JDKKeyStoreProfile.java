package kz.prilano.jce.provider;

import java.io.IOException;
import java.io.InputStream;

import kz.prilano.tumarcsp.KeyParams;

/**
 * Ключи профиля CSP. Поток загрузки содержит имя профиля; без пароля профиль открывается с
 * паролем, сохраненным в нем.
 */
public class JDKKeyStoreProfile extends JDKKeyStore {

	public void engineLoad(InputStream stream, char[] password) throws IOException {
		loadUrlOrProfile(null, readString(stream), getPassword(password), true);
		kps = new KeyParams(hProv);
	}
}
