package kz.prilano.jce.provider;

import java.io.IOException;
import java.io.InputStream;

/**
 * Ключи из файла контейнера, переданного телом (поток загрузки), с паролем.
 */
public class JDKKeyStoreBinBody extends JDKKeyStore {

	public void engineLoad(InputStream stream, char[] password) throws IOException {
		loadBlob(stream.readAllBytes(), getPassword(password));
	}
}
