package kz.prilano.jce.provider;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.jce.provider.util.NullDigest;
import org.bouncycastle.util.BigIntegers;

import kz.prilano.crypto.signers.ECGOST3410Signer;
import kz.prilano.pkcs11.jna.PKCS11Utils;
import kz.prilano.pkcs11.jna.Pkcs11Constants;

/**
 * Подпись в модуле PKCS#11. Данные не хэшируются в CSP: целиком они уходят в ECGOST3410Signer,
 * который подписывает их ключом JCEHsmPkcs11PrivateKey механизмом этого ключа (хэш считает
 * модуль). Проверка идёт в модуле механизмом CKM_SHA256_RSA_PKCS открытым ключом RSA, который
 * ищется в токене по модулю, а если его там нет, создаётся в нём (PKCS11Utils.createPublicKey).
 */
public class PKCS11Signature extends JDKGOST3410Signer {
	private final NullDigest data;
	private RSAPublicKey publicKey;

	public PKCS11Signature() {
		this(new NullDigest());
	}

	private PKCS11Signature(NullDigest data) {
		super("PKCS11", data, new ECGOST3410Signer());
		this.data = data;
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		if (!(publicKey instanceof RSAPublicKey))
			throw new InvalidKeyException("RSA public key expected");
		this.publicKey = (RSAPublicKey) publicKey;
		data.reset();
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		byte[] message = new byte[data.getDigestSize()];
		data.doFinal(message, 0);
		long session = 0;
		try {
			session = PKCS11Utils.connect(null);
			byte[] modulus = BigIntegers.asUnsignedByteArray(publicKey.getModulus());
			long hPublicKey = PKCS11Utils.getPublicKey(session, modulus);
			if (hPublicKey == 0)
				hPublicKey = PKCS11Utils.createPublicKey(session, modulus);
			return PKCS11Utils.verify(session, hPublicKey, message, Pkcs11Constants.CKM_SHA256_RSA_PKCS, sigBytes);
		} catch (Exception e) {
			throw new SignatureException(e);
		} finally {
			PKCS11Utils.closeSession(session);
		}
	}
}
