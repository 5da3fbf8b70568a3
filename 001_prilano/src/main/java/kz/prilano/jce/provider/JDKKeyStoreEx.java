/*
 * Opens a CSP container named in the load stream with the given password, then builds key
 * parameters from the provider it opened.
 */
package kz.prilano.jce.provider;

import java.io.IOException;
import java.io.InputStream;

import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.ProfileParams;

/**
 * Ключи контейнера, заданного URL или именем профиля (поток загрузки), с заданным паролем.
 */
public class JDKKeyStoreEx extends JDKKeyStore {

	public void engineLoad(InputStream stream, char[] password) throws IOException {
		String urlOrProfile = readString(stream);
		// The text goes in as a profile name if the CSP recognizes it as one; otherwise it goes in
		// as a URL.
		if (ProfileParams.isProfile(urlOrProfile)) {
			loadUrlOrProfile(null, urlOrProfile, getPassword(password), false);
		} else {
			loadUrlOrProfile(urlOrProfile, null, getPassword(password), false);
		}
		kps = new KeyParams(hProv);
	}
}
