/*
 * Adapts a Digest to the JCA MessageDigest API: each engine method forwards to the wrapped digest,
 * and engineDigest finishes it into a new array. The nested classes pick the hash by passing an
 * algorithm ID to GammaGost3411Digest. Their clone methods give the copy its own
 * GammaGost3411Digest made by the copy constructor. close hands cleanup to that digest.
 */
package kz.prilano.jce.provider;

import java.security.MessageDigest;

import org.bouncycastle.crypto.Digest;
import kz.prilano.crypto.digests.GammaGost3411Digest;
import kz.prilano.jce.exception.CSPException;
import kz.prilano.tumarcsp.LibraryWrapper;

public class JDKMessageDigest
	extends MessageDigest
{

	/**
	 * Package-private, so the nested clone methods can swap in a copied digest.
	 */
	Digest digest;

	protected JDKMessageDigest(Digest digest)
	{
		// The JCA algorithm name is taken from the digest, not from the nested class name.
		super(digest.getAlgorithmName());

		this.digest = digest;
	}

	public void engineReset()
	{
		digest.reset();
	}

	public void engineUpdate(
			byte input)
	{
		digest.update(input);
	}

	public void engineUpdate(
			byte[] input,
			int offset,
			int len)
	{
		digest.update(input, offset, len);
	}

	public byte[] engineDigest()
	{
		// The result always has exactly getDigestSize() bytes for the chosen algorithm.
		byte[] digestBytes = new byte[digest.getDigestSize()];
		digest.doFinal(digestBytes, 0);
		return digestBytes;
	}

	public static class GOST3411
			extends JDKMessageDigest
			implements Cloneable
	{
		public GOST3411()
				throws CSPException {
			super(new GammaGost3411Digest(LibraryWrapper.CALG_TGR3411));
		}

		public Object clone()
				throws CloneNotSupportedException {
			// super.clone copies fields shallowly. Without the next line, the clone and the
			// original would update the same Digest object.
			GOST3411 d = (GOST3411) super.clone();
			d.digest = new GammaGost3411Digest((GammaGost3411Digest) digest);
			return d;
		}
	}

	public static class GOST3411_2012_512
			extends JDKMessageDigest
			implements Cloneable
	{
		public GOST3411_2012_512()
				throws CSPException {
			// The numeric ID is passed straight to GammaGost3411Digest, as in the other nested
			// classes.
			super(new GammaGost3411Digest(32803));
		}

		public Object clone()
				throws CloneNotSupportedException {
			GOST3411_2012_512 d = (GOST3411_2012_512) super.clone();
			d.digest = new GammaGost3411Digest((GammaGost3411Digest) digest);
			return d;
		}
	}

	public static class GOST3411_2012_256
			extends JDKMessageDigest
			implements Cloneable
	{
		public GOST3411_2012_256()
				throws CSPException {
			super(new GammaGost3411Digest(32802));
		}

		public Object clone()
				throws CloneNotSupportedException {
			GOST3411_2012_256 d = (GOST3411_2012_256) super.clone();
			d.digest = new GammaGost3411Digest((GammaGost3411Digest) digest);
			return d;
		}
	}

	public static class SHA1
			extends JDKMessageDigest
			implements Cloneable
	{
		public SHA1()
				throws CSPException {
			super(new GammaGost3411Digest(LibraryWrapper.CALG_SHA_160));
		}

		public Object clone()
				throws CloneNotSupportedException {
			SHA1 d = (SHA1) super.clone();
			d.digest = new GammaGost3411Digest((GammaGost3411Digest) digest);
			return d;
		}
	}

	public static class SHA256
			extends JDKMessageDigest
			implements Cloneable
	{
		public SHA256()
				throws CSPException {
			super(new GammaGost3411Digest(LibraryWrapper.CALG_SHA_256));
		}

		public Object clone()
				throws CloneNotSupportedException {
			SHA256 d = (SHA256) super.clone();
			d.digest = new GammaGost3411Digest((GammaGost3411Digest) digest);
			return d;
		}
	}

	public static class TUMAR
			extends JDKMessageDigest
			implements Cloneable
	{
		public TUMAR()
				throws CSPException {
			super(new GammaGost3411Digest(32796));
		}

		public Object clone()
				throws CloneNotSupportedException {
			TUMAR d = (TUMAR) super.clone();
			d.digest = new GammaGost3411Digest((GammaGost3411Digest) digest);
			return d;
		}
	}

	public static class CRYPTOPRO
			extends JDKMessageDigest
			implements Cloneable
	{
		public CRYPTOPRO()
				throws CSPException {
			super(new GammaGost3411Digest(32789));
		}

		public Object clone()
				throws CloneNotSupportedException {
			CRYPTOPRO d = (CRYPTOPRO) super.clone();
			d.digest = new GammaGost3411Digest((GammaGost3411Digest) digest);
			return d;
		}
	}

	public void close() {
		// All nested classes build a GammaGost3411Digest, so for them this always calls its close.
		if (this.digest!=null && this.digest instanceof GammaGost3411Digest) {
			((GammaGost3411Digest) this.digest).close();
		}
	}
}
