package kz.prilano.jce.provider;

/**
 * Ключи из файла PKCS#12, путь к которому передан потоком загрузки, с паролем. CSP различает PKCS#12 и файл контейнера по содержимому.
 */
public class JDKKeyStorePKCS12 extends JDKKeyStoreBinPath {
}
