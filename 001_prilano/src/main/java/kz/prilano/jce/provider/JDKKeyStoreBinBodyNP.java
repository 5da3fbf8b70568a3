package kz.prilano.jce.provider;

import java.io.IOException;
import java.io.InputStream;

/**
 * Ключи из файла контейнера без пароля, переданного телом (поток загрузки).
 */
public class JDKKeyStoreBinBodyNP extends JDKKeyStore {

	public void engineLoad(InputStream stream, char[] password) throws IOException {
		loadBlob(stream.readAllBytes(), "");
	}
}
