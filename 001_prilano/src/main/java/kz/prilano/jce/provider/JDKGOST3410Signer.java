/*
 * Implements a JCA Signature engine that hashes the input with a Digest and passes the final hash
 * to a DSA signer. engineInitSign and engineInitVerify wrap the key in GammaParameters with this
 * instance's hash algorithm ID, reset the digest and switch the signer into signing or verifying
 * mode. Both engineUpdate overloads feed the shared digest, and engineSign or engineVerify
 * finishes it. The nested classes each fix an algorithm name, a GammaGost3411Digest and a hash ID.
 * close hands cleanup to that digest.
 */
package kz.prilano.jce.provider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import kz.prilano.core.UtilCM;
import kz.prilano.crypto.DSA;
import org.bouncycastle.crypto.Digest;
import kz.prilano.crypto.digests.GammaGost3411Digest;
import kz.prilano.crypto.params.GammaParameters;
import kz.prilano.crypto.signers.ECGOST3410Signer;
import kz.prilano.jce.exception.CSPException;
import kz.prilano.tumarcsp.LibraryWrapper;

public class JDKGOST3410Signer
	extends Signature
	implements PKCSObjectIdentifiers, X509ObjectIdentifiers
{

	/**
	 * One running hash per instance, shared by the update methods and by sign or verify; each init
	 * resets it.
	 */
	private Digest digest;
	private DSA signer;
	/**
	 * The default is kept only when the three-argument constructor is used. Each init copies it
	 * into the GammaParameters passed to the signer.
	 */
	private int hashAlgID = LibraryWrapper.CALG_TGR3411;

	protected JDKGOST3410Signer(
			String name,
			Digest digest,
			DSA signer)
	{
		super(name);

		this.digest = digest;
		this.signer = signer;
	}

	protected JDKGOST3410Signer(
			String name,
			Digest digest,
			DSA signer,
			int hashAlgID)
	{
		super(name);

		this.digest = digest;
		this.signer = signer;
		this.hashAlgID = hashAlgID;
	}

	protected void engineInitVerify(
			PublicKey publicKey)
			throws InvalidKeyException
	{
		// The hash ID is set on the parameters before signer.init, so the signer is configured for
		// the same hash the digest produces.
		GammaParameters param = new GammaParameters(publicKey);
		param.sethashAlgID(hashAlgID);
		try {
			// Any data fed before this re-init is discarded. A CSP failure here is rethrown as
			// InvalidKeyException, the only checked type this override may throw.
			digest.reset();
		} catch (CSPException e) {
			throw new InvalidKeyException(e);
		}
		// false puts the signer in verification mode with the public key.
		signer.init(false, param);
	}

	protected void engineInitSign(
			PrivateKey privateKey)
			throws InvalidKeyException
	{
		GammaParameters param = new GammaParameters(privateKey);
		param.sethashAlgID(hashAlgID);
		try {
			digest.reset();
		} catch (CSPException e) {
			throw new InvalidKeyException(e);
		}
		// true puts the signer in signing mode with the private key.
		signer.init(true, param);
	}

	protected void engineUpdate(
			byte b)
			throws SignatureException
	{
		try {
			digest.update(b);
		} catch (CSPException e) {
			// CSP errors reach callers as SignatureException, the type Signature.update declares.
			throw new SignatureException(e);
		}
	}

	protected void engineUpdate(
			byte[] b,
			int off,
			int len)
			throws SignatureException
	{
		// Adds bytes b[off] through b[off+len-1] to the same running hash that the single-byte
		// overload feeds.
		digest.update(b, off, len);
	}

	protected byte[] engineSign()
			throws SignatureException
	{
		byte[] sigBytes = null;
		try {
			// The buffer is sized from the digest, so it matches whichever hash algorithm the
			// subclass chose.
			byte[] hash = new byte[digest.getDigestSize()];
			digest.doFinal(hash, 0);
			sigBytes = signer.generateSignature(hash);
		} catch (Exception e) {
			// Any failure while finishing the hash or signing, checked or unchecked, surfaces as
			// SignatureException.
			throw new SignatureException(e);
		}
		return sigBytes;
	}

	protected boolean engineVerify(
			byte[] sigBytes)
			throws SignatureException
	{
		boolean ret = false;
		byte[] hash = new byte[digest.getDigestSize()];
		byte[] revSign = null;
		digest.doFinal(hash, 0);
		// The first attempt uses the signature bytes exactly as given. The hash is computed once
		// and reused by every retry below.
		ret = signer.verifySignature(hash, sigBytes);

		// Retry with reversed, half-reversed and half-swapped signature byte layouts
		if (!ret) {
			// Second attempt: the whole array in reverse byte order, so [1,2,3,4] becomes
			// [4,3,2,1].
			revSign = UtilCM.inverseCopyByte(sigBytes, 0, sigBytes.length);
			ret = signer.verifySignature(hash, revSign);
			if (!ret) {
				revSign = new byte[sigBytes.length];
				// Third attempt: each half is reversed in place, so [1,2,3,4] becomes [2,1,4,3].
				// With an odd length such as 5, the middle byte is not copied and the last byte of
				// revSign stays zero.
				for (int i = 0; i < sigBytes.length / 2; i++) {
					revSign[i] = sigBytes[sigBytes.length / 2 - i - 1];
				}
				for (int i = 0; i < sigBytes.length / 2; i++) {
					revSign[i + sigBytes.length / 2] = sigBytes[sigBytes.length
							- i - 1];
				}
				ret = signer.verifySignature(hash, revSign);
				if (!ret) {
					revSign = new byte[sigBytes.length];
					// Fourth attempt: the two halves change places, so [1,2,3,4] becomes
					// [3,4,1,2].
					for (int i = 0; i < sigBytes.length / 2; i++) {
						revSign[i + sigBytes.length / 2] = sigBytes[i];
					}
					for (int i = 0; i < sigBytes.length / 2; i++) {
						revSign[i] = sigBytes[sigBytes.length / 2 + i];
					}
					ret = signer.verifySignature(hash, revSign);
				}
			}
		}
		// false is returned only after all four layouts fail to verify.
		return ret;
	}

	protected void engineSetParameter(
			String param,
			Object value)
			throws InvalidParameterException
	{
		throw new UnsupportedOperationException("engineSetParameter unsupported");
	}

	protected Object engineGetParameter(
			String param)
			throws InvalidParameterException
	{
		throw new UnsupportedOperationException("engineSetParameter unsupported");
	}

	/**
	 * ecgost34310 uses the three-argument constructor, so its hash ID keeps the default, which is
	 * the same constant its digest is built with.
	 */
	public static class ecgost34310
			extends JDKGOST3410Signer
	{
		public ecgost34310()
				throws CSPException
		{
			super("GOST3411withECGOST34310", new GammaGost3411Digest(LibraryWrapper.CALG_TGR3411),
					new ECGOST3410Signer());
		}
	}

	public static class ecsha1
			extends JDKGOST3410Signer
	{
		public ecsha1()
				throws CSPException
		{
			super("SHA1withRSA", new GammaGost3411Digest(LibraryWrapper.CALG_SHA_160), new ECGOST3410Signer(), LibraryWrapper.CALG_SHA_160);
		}
	}

	public static class ecsha256
			extends JDKGOST3410Signer
	{
		public ecsha256()
				throws CSPException
		{
			super("SHA256withRSA", new GammaGost3411Digest(LibraryWrapper.CALG_SHA_256), new ECGOST3410Signer(), LibraryWrapper.CALG_SHA_256);
		}
	}

	public static class tumar
			extends JDKGOST3410Signer
	{
		public tumar()
				throws CSPException
		{
			// In each nested class below, one numeric ID is passed both to the digest and as
			// hashAlgID, so the hash and the signer parameters always agree.
			super("TUMARwithECGOST34310", new GammaGost3411Digest(32796),
					new ECGOST3410Signer(), 32796);
		}
	}

	public static class cryptopro
			extends JDKGOST3410Signer
	{
		public cryptopro()
				throws CSPException
		{
			super("GOST3411WITHGOST3410-2001", new GammaGost3411Digest(32789),
					new ECGOST3410Signer(), 32789);
		}
	}

	public static class kzgost34310
			extends JDKGOST3410Signer
	{
		public kzgost34310()
				throws CSPException
		{
			super("KZWITHGOST34310", new GammaGost3411Digest(LibraryWrapper.CALG_TGR3411),
					new ECGOST3410Signer(), LibraryWrapper.CALG_TGR3411);
		}
	}

	public static class gost2012_512
			extends JDKGOST3410Signer {
		public gost2012_512()
				throws CSPException {
			super("GOST2012512withECGOST3410", new GammaGost3411Digest(32803),
					new ECGOST3410Signer(), 32803);
		}
	}

	public static class gost2012_256
			extends JDKGOST3410Signer {
		public gost2012_256()
				throws CSPException {
			super("GOST2012256withECGOST3410", new GammaGost3411Digest(32802),
					new ECGOST3410Signer(), 32802);
		}
	}

	public void close() {
		// Every nested class builds a GammaGost3411Digest, so for them this always delegates. Any
		// other Digest type is left alone.
		if (this.digest!=null && this.digest instanceof GammaGost3411Digest) {
			((GammaGost3411Digest) this.digest).close();
		}
	}

}
