package kz.prilano.jce.provider;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.UUID;

import kz.prilano.pkcs11.jna.CK_ATTRIBUTE;
import kz.prilano.pkcs11.jna.PKCS11Utils;
import kz.prilano.pkcs11.jna.Pkcs11Constants;
import kz.prilano.pkcs11.jna.Pkcs11JnaWrapper;

/**
 * Генерирует пару ключей RSA в токене модуля PKCS#11 из настроек Pkcs11JnaWrapper. Закрытый
 * ключ создаётся как закрытый объект токена, поэтому вход на токен должен быть уже выполнен
 * (например, загрузкой хранилища KeyStore "PKCS11" с PIN). Оба ключа получают метку
 * "keypair-" и случайный UUID в той форме (с нулём в конце или без), в которой её ищет
 * PKCS11Utils; под ней закрытый ключ виден в хранилище. Закрытый ключ владеет
 * своей сессией.
 */
public class PKCS11KeyPairGenerator extends KeyPairGenerator {
	private int keySize = 2048;

	public PKCS11KeyPairGenerator() {
		super("RSA");
	}

	/**
	 * @param strength Длина модуля в битах.
	 */
	@Override
	public void initialize(int strength, SecureRandom random) {
		keySize = strength;
	}

	@Override
	public KeyPair generateKeyPair() {
		String label = "keypair-" + UUID.randomUUID();
		long session = PKCS11Utils.connect(null);
		try {
			CK_ATTRIBUTE[] publicTemplate = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(5);
			publicTemplate[0].setAttr(Pkcs11Constants.CKA_TOKEN, true);
			publicTemplate[1].setAttr(Pkcs11Constants.CKA_LABEL, label, PKCS11Utils.isUseNullTerminate());
			publicTemplate[2].setAttr(Pkcs11Constants.CKA_MODULUS_BITS, (long) keySize);
			publicTemplate[3].setAttr(Pkcs11Constants.CKA_PUBLIC_EXPONENT, PKCS11Utils.publicExponent);
			publicTemplate[4].setAttr(Pkcs11Constants.CKA_VERIFY, true);
			CK_ATTRIBUTE[] privateTemplate = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(4);
			privateTemplate[0].setAttr(Pkcs11Constants.CKA_TOKEN, true);
			privateTemplate[1].setAttr(Pkcs11Constants.CKA_LABEL, label, PKCS11Utils.isUseNullTerminate());
			privateTemplate[2].setAttr(Pkcs11Constants.CKA_PRIVATE, true);
			privateTemplate[3].setAttr(Pkcs11Constants.CKA_SIGN, true);
			long[] keys = Pkcs11JnaWrapper.C_GenerateKeyPair(session, Pkcs11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN, publicTemplate, privateTemplate);

			byte[] modulus = PKCS11Utils.getPublicKeyValue(session, keys[0]);
			PublicKey publicKey = KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(
					new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, PKCS11Utils.publicExponent)));
			return new KeyPair(publicKey, new JCEHsmPkcs11PrivateKey("RSA", session, keys[1],
					Pkcs11Constants.CKM_SHA256_RSA_PKCS, modulus.length, null));
		} catch (Exception e) {
			PKCS11Utils.closeSession(session);
			throw new ProviderException("Key pair generation error: " + e.getMessage(), e);
		}
	}
}
