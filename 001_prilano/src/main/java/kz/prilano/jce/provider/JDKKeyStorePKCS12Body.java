package kz.prilano.jce.provider;

/**
 * Ключи из файла PKCS#12, переданного телом (поток загрузки), с паролем. CSP различает PKCS#12 и файл контейнера по содержимому.
 */
public class JDKKeyStorePKCS12Body extends JDKKeyStoreBinBody {
}
