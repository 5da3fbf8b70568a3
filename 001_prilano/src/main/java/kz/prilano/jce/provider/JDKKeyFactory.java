/*
 * Provides a KeyFactorySpi that builds JCEECPublicKey objects from X.509-encoded public keys. The
 * base methods return null. The two nested factories accept only an X509EncodedKeySpec: they read
 * its bytes as one DER sequence, turn it into a SubjectPublicKeyInfo and choose how to build the
 * key from the algorithm OID. For the listed GOST key OIDs, the key is built from the whole
 * encoded info plus the OID found in the algorithm parameters. Any other OID uses only the raw key
 * bits plus the algorithm OID.
 */
package kz.prilano.jce.provider;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import kz.prilano.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.prilano.asn1.cryptopro.KZObjectIndentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class JDKKeyFactory
		extends KeyFactorySpi {

	/**
	 * Every base operation returns null; only the nested classes produce keys.
	 */
	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec)
			throws InvalidKeySpecException {
		return null;
	}

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
			throws InvalidKeySpecException {
		return null;
	}

	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key,
	                                                 Class<T> keySpec)
			throws InvalidKeySpecException {
		return null;
	}

	@Override
	protected Key engineTranslateKey(Key key)
			throws InvalidKeyException {
		return null;
	}

	static PublicKey createPublicKeyFromPublicKeyInfo(SubjectPublicKeyInfo info) {
		// The dotted OID string decides which JCEECPublicKey constructor runs below.
		String id = info.getAlgorithmId().getObjectId().getId();
		// Any of these eight GOST key OIDs takes the parameter-reading branch.
		if (id.equals(CryptoProObjectIdentifiers.gostR3410_2001.getId()) || id.equals(KZObjectIndentifiers.GOST_34_310_KEY.getId()) ||
				id.equals(KZObjectIndentifiers.GOSTR_34_10_2015_KEY256.getId()) ||
				id.equals(KZObjectIndentifiers.GOSTR_34_10_2015_KEY512.getId()) ||
				id.equals(CryptoProObjectIdentifiers.gostR3410_12_256.getId()) ||
				id.equals(CryptoProObjectIdentifiers.gostR3410_12_512.getId()) ||
				id.equals(KZObjectIndentifiers.GOSTR_34_10_2015_KEY_NEGOTATION_256.getId()) ||
				id.equals(KZObjectIndentifiers.GOSTR_34_10_2015_KEY_NEGOTATION_512.getId()))
		{
			JCEECPublicKey jcePublicKey = null;
			try {
				// The algorithm parameters must be a DER sequence whose first element is an OID.
				// Any other shape fails one of these casts and ends in the catch below.
				DERSequence derSequence = (DERSequence) info.getAlgorithmId().getParameters();
				DERObjectIdentifier keyOid = (DERObjectIdentifier) derSequence.getObjectAt(0);
				// Unlike the fallback branch, this passes the complete encoded
				// SubjectPublicKeyInfo, not just the key bit string, with the parameter OID.
				jcePublicKey = new JCEECPublicKey(info.getEncoded(), keyOid.getId());
			} catch (Exception e) {
				// Cast failures, an IOException from getEncoded and constructor errors all become
				// IllegalArgumentException, with the original exception as the cause.
				throw new IllegalArgumentException("Cannot read the parameters of the public key", e);
			}
			return jcePublicKey;
		} else {
			// For any other algorithm, only the bit string contents and the algorithm OID are
			// used; the parameters are not read.
			return new JCEECPublicKey(info.getPublicKeyData().getBytes(), id);
		}
	}

	static PublicKey createPublicKeyFromDERStream(
			byte[] in)
			throws IOException, InvalidKeySpecException {
		// The input must start with a DER SEQUENCE; any other top-level object fails the cast to
		// ASN1Sequence.
		return createPublicKeyFromPublicKeyInfo(
				new SubjectPublicKeyInfo(
						(ASN1Sequence) new ASN1InputStream(in).readObject()));
	}

	public static class ECGOST34310
			extends JDKKeyFactory {

		/**
		 * Set from the constructor; the no-argument form stores "ECGOST34310".
		 */
		String algorithm;

		public ECGOST34310() {
			this("ECGOST34310");
		}

		public ECGOST34310(String algorithm) {
			this.algorithm = algorithm;
		}

		@Override
		protected PrivateKey engineGeneratePrivate(
				KeySpec keySpec)
				throws InvalidKeySpecException {
			return null;
		}

		@Override
		protected PublicKey engineGeneratePublic(KeySpec keySpec)
				throws InvalidKeySpecException {
			// Only X509EncodedKeySpec is handled; any other spec type returns null instead of
			// throwing.
			if (keySpec instanceof X509EncodedKeySpec) {
				try {
					return createPublicKeyFromDERStream(((X509EncodedKeySpec) keySpec).getEncoded());
				} catch (Exception e) {
					// Any parse or build error, including the IllegalArgumentException above,
					// becomes InvalidKeySpecException. Its message is the original exception's
					// toString.
					throw new InvalidKeySpecException(e.toString());
				}
			}
			return null;
		}
	}

	/**
	 * Behaves like ECGOST34310; only the default stored algorithm string differs.
	 */
	public static class CRYPTOPRO
			extends JDKKeyFactory {

		String algorithm;

		public CRYPTOPRO() {
			this("CRYPTOPRO");
		}

		public CRYPTOPRO(String algorithm) {
			this.algorithm = algorithm;
		}

		@Override
		protected PrivateKey engineGeneratePrivate(
				KeySpec keySpec)
				throws InvalidKeySpecException {
			return null;
		}

		@Override
		protected PublicKey engineGeneratePublic(KeySpec keySpec)
				throws InvalidKeySpecException {
			if (keySpec instanceof X509EncodedKeySpec) {
				try {
					return createPublicKeyFromDERStream(((X509EncodedKeySpec) keySpec).getEncoded());
				} catch (Exception e) {
					throw new InvalidKeySpecException(e.toString());
				}
			}
			return null;
		}
	}

}
