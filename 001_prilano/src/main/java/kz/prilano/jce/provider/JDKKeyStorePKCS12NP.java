package kz.prilano.jce.provider;

/**
 * Ключи из файла PKCS#12 без пароля, путь к которому передан потоком загрузки. CSP различает PKCS#12 и файл контейнера по содержимому.
 */
public class JDKKeyStorePKCS12NP extends JDKKeyStoreBinPathNP {
}
