package kz.prilano.jce.provider;

/**
 * Ключи из файла PKCS#12 без пароля, переданного телом (поток загрузки). CSP различает PKCS#12 и файл контейнера по содержимому.
 */
public class JDKKeyStorePKCS12BodyNP extends JDKKeyStoreBinBodyNP {
}
