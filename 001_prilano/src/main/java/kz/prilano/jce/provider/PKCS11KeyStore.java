/*
 * Serves the private keys of a PKCS#11 token through one session opened at load. Lookups, listing
 * and key creation all go through that session. Every existing alias is reported as a key entry,
 * with no certificates or dates.
 */
package kz.prilano.jce.provider;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import kz.prilano.pkcs11.jna.CK_ATTRIBUTE;
import kz.prilano.pkcs11.jna.PKCS11Utils;
import kz.prilano.pkcs11.jna.Pkcs11Constants;
import kz.prilano.pkcs11.jna.Pkcs11JnaWrapper;

/**
 * Хранилище закрытых ключей RSA токена модуля PKCS#11. Модуль и метка токена задаются
 * системными свойствами Pkcs11JnaWrapper (kz.prilano.pkcs11.library, kz.prilano.pkcs11.token);
 * load(null, pin) открывает сессию на токене и входит с PIN (поток не читается). Псевдонимы
 * ключей - их метки (CKA_LABEL). Все ключи хранилища работают в его сессии, поэтому подпись ими
 * идёт по очереди на самом хранилище. Сертификатов хранилище не отдаёт, записи не меняет.
 */
public class PKCS11KeyStore extends KeyStoreSpi {
	/**
	 * Zero stands for no open session yet.
	 */
	private long session = 0;

	@Override
	public synchronized void engineLoad(InputStream stream, char[] password) {
		// A reload first closes the old session, so keys handed out earlier are left holding a
		// handle that is no longer open.
		PKCS11Utils.closeSession(session);
		// Cleared before connecting, so a failed connect does not leave a closed handle in the
		// field.
		session = 0;
		session = PKCS11Utils.connect(password);
	}

	/**
	 * Пароль не нужен: вход выполнен при загрузке.
	 */
	@Override
	public synchronized Key engineGetKey(String alias, char[] password) {
		// Both lookups use the alias as the key label.
		long privateKey = PKCS11Utils.getPrivateKeyId(session, alias);
		int publicKeyLen = PKCS11Utils.getPublicKeyLength(session, alias);
		// The key carries this store, whose session it uses, and the SHA-256 RSA mechanism.
		return new JCEHsmPkcs11PrivateKey("RSA", session, privateKey, Pkcs11Constants.CKM_SHA256_RSA_PKCS, publicKeyLen, this);
	}

	/**
	 * Метки всех закрытых ключей токена.
	 */
	@Override
	public synchronized Enumeration<String> engineAliases() {
		CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(1);
		template[0].setAttr(Pkcs11Constants.CKA_CLASS, Pkcs11Constants.CKO_PRIVATE_KEY);
		List<Long> objects = new ArrayList<>();
		// Handles come in batches of up to 16 until an empty batch ends the search. The search
		// must be finalized before the session can begin another find.
		Pkcs11JnaWrapper.C_FindObjectsInit(session, template);
		for (long[] found; (found = Pkcs11JnaWrapper.C_FindObjects(session, 16)).length > 0; )
			for (long object : found)
				objects.add(object);
		Pkcs11JnaWrapper.C_FindObjectsFinal(session);

		List<String> aliases = new ArrayList<>();
		for (long object : objects) {
			// Each label attribute starts empty, so that C_GetAttributeValue fills in the value.
			CK_ATTRIBUTE[] label = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(1);
			label[0].setAttr(Pkcs11Constants.CKA_LABEL);
			Pkcs11JnaWrapper.C_GetAttributeValue(session, object, label);
			byte[] value = label[0].getByteArray();
			// trim drops the trailing zero some modules store, so "keypair-1" followed by a zero
			// byte becomes "keypair-1". A key without a label yields an empty alias.
			aliases.add(value == null ? "" : new String(value, StandardCharsets.UTF_8).trim());
		}
		return Collections.enumeration(aliases);
	}

	@Override
	public synchronized boolean engineContainsAlias(String alias) {
		// Asks the token directly rather than scanning the listed aliases.
		return PKCS11Utils.isEntryExists(session, alias, Pkcs11Constants.CKO_PRIVATE_KEY);
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return engineContainsAlias(alias);
	}

	@Override
	public int engineSize() {
		// Each call runs a full search over the token.
		return Collections.list(engineAliases()).size();
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		return null;
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return null;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		return null;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return null;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		// The store is read-only: each write method fails.
		throw new KeyStoreException("Method is not implemented");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Method is not implemented");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new KeyStoreException("Method is not implemented");
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new KeyStoreException("Method is not implemented");
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) {
		throw new UnsupportedOperationException("Method is not implemented");
	}
}
