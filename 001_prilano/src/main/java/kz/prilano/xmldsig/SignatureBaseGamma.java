/*
 * Adapts a JCA Signature from the GAMMA provider to the xmlsec algorithm SPI, so that XML signing
 * and checking run through that provider. The constructor turns the subclass's URI into a JCA name
 * through JCEMapper and fetches the Signature once. Every later update, sign and verify call goes
 * to that single object. Callers must call one of the init methods before update, as with any
 * Signature. Parameter specs and HMAC output lengths are always refused.
 */
package kz.prilano.xmldsig;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.SignatureAlgorithmSpi;
import org.apache.xml.security.signature.XMLSignatureException;

import kz.prilano.jce.provider.GammaTechProvider;

/**
 * An xmlsec signature algorithm over a GAMMA Signature. The JCA name is the one JCPXMLDSigInit maps
 * to the class's URI with JCEMapper.
 */
abstract class SignatureBaseGamma extends SignatureAlgorithmSpi {
	private final String uri;
	private final Signature signature;

	protected SignatureBaseGamma(String uri) throws XMLSignatureException {
		this.uri = uri;
		// The JCA name comes from the mapping registered for this URI, not from the URI text
		// itself.
		String algorithmID = JCEMapper.translateURItoJCEID(uri);
		try {
			signature = Signature.getInstance(algorithmID, GammaTechProvider.PROVIDER_NAME);
		} catch (GeneralSecurityException ex) {
			// A failed lookup, whether the name is unknown or the provider is absent, becomes
			// xmlsec's NoSuchAlgorithm error, carrying the JCA name and the cause's message.
			throw new XMLSignatureException("algorithms.NoSuchAlgorithm",
					new Object[] { algorithmID, ex.getLocalizedMessage() });
		}
	}

	protected String engineGetURI() {
		return uri;
	}

	protected String engineGetJCEAlgorithmString() {
		return signature.getAlgorithm();
	}

	protected String engineGetJCEProviderName() {
		// This is the provider the Signature was fetched from, so it matches the name given to
		// getInstance.
		return signature.getProvider().getName();
	}

	protected void engineUpdate(byte[] input) throws XMLSignatureException {
		// The array and single-byte updates both go through the ranged update below, so errors are
		// wrapped in one place.
		engineUpdate(input, 0, input.length);
	}

	protected void engineUpdate(byte input) throws XMLSignatureException {
		engineUpdate(new byte[] { input }, 0, 1);
	}

	protected void engineUpdate(byte[] buf, int offset, int len) throws XMLSignatureException {
		try {
			signature.update(buf, offset, len);
		} catch (GeneralSecurityException ex) {
			throw new XMLSignatureException(ex);
		}
	}

	protected void engineInitSign(Key signingKey) throws XMLSignatureException {
		engineInitSign(signingKey, (SecureRandom) null);
	}

	protected void engineInitSign(Key signingKey, SecureRandom secureRandom) throws XMLSignatureException {
		try {
			// A null random source selects the one-argument initSign, which leaves randomness to
			// the provider.
			if (secureRandom == null)
				signature.initSign((PrivateKey) signingKey);
			else
				signature.initSign((PrivateKey) signingKey, secureRandom);
		} catch (GeneralSecurityException | ClassCastException ex) {
			// A key that is not a PrivateKey fails the cast and is reported as an
			// XMLSignatureException, the same way as a key the provider rejects.
			throw new XMLSignatureException(ex);
		}
	}

	protected void engineInitSign(Key signingKey, AlgorithmParameterSpec algorithmParameterSpec)
			throws XMLSignatureException {
		// Signing with parameters is refused; the uri in the message names the algorithm that was
		// asked for.
		throw new XMLSignatureException("empty", new Object[] { "No parameters for " + uri });
	}

	protected byte[] engineSign() throws XMLSignatureException {
		try {
			return signature.sign();
		} catch (GeneralSecurityException ex) {
			throw new XMLSignatureException(ex);
		}
	}

	protected void engineInitVerify(Key verificationKey) throws XMLSignatureException {
		try {
			signature.initVerify((PublicKey) verificationKey);
		} catch (GeneralSecurityException | ClassCastException ex) {
			// A non-PublicKey fails the cast here and is wrapped in the same way as a provider
			// error.
			throw new XMLSignatureException(ex);
		}
	}

	protected boolean engineVerify(byte[] sig) throws XMLSignatureException {
		try {
			return signature.verify(sig);
		} catch (GeneralSecurityException ex) {
			throw new XMLSignatureException(ex);
		}
	}

	protected void engineSetParameter(AlgorithmParameterSpec params) throws XMLSignatureException {
		throw new XMLSignatureException("empty", new Object[] { "No parameters for " + uri });
	}

	protected void engineSetHMACOutputLength(int HMACOutputLength) throws XMLSignatureException {
		// HMAC output length applies only to HMAC algorithms, so every subclass rejects it.
		throw new XMLSignatureException("algorithms.HMACOutputLengthOnlyForHMAC");
	}
}
