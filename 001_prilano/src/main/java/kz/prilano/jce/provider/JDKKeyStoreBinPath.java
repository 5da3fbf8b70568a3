package kz.prilano.jce.provider;

import java.io.IOException;
import java.io.InputStream;

import kz.prilano.core.UtilCM;

/**
 * Ключи из файла контейнера, путь к которому передан потоком загрузки, с паролем.
 */
public class JDKKeyStoreBinPath extends JDKKeyStore {

	public void engineLoad(InputStream stream, char[] password) throws IOException {
		loadBlob(UtilCM.loadFile(readString(stream)), getPassword(password));
	}
}
