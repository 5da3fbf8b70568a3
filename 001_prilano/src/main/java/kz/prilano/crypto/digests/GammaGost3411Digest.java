/*
 * Wraps a native CSP hash as a Bouncy Castle ExtendedDigest, with the hash algorithm chosen by id.
 * Each instance acquires a verify-only provider context when constructed and keeps one hash handle
 * inside it. reset destroys that handle and creates a new one, update feeds bytes to it, and
 * doFinal reads its value. doFinal clears readyToUpdate, so the next update starts a fresh hash.
 * close releases both handles, and finalize calls close.
 */
package kz.prilano.crypto.digests;

import kz.prilano.core.UtilCM;
import org.bouncycastle.crypto.ExtendedDigest;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * implementation GOST R 34.11-94
 */
public class GammaGost3411Digest implements ExtendedDigest {

	private final static boolean IS_DEBUG = false;

	/**
	 * A handle value of 0 means no handle is open, which is how reset and close decide whether to
	 * destroy anything.
	 */
	private Number hProvLocal = 0;
	private Number hHashLocal = 0;
	private int hashAlgId;
	
	/**
	 * Becomes true once reset has created a hash, and false after doFinal, so an update that
	 * follows a doFinal rehashes from empty.
	 */
	private boolean readyToUpdate;
	
	public GammaGost3411Digest() {
        readyToUpdate = false;
        hashAlgId = LibraryWrapper.CALG_TGR3411;
        hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT);
		reset();
	}

    public GammaGost3411Digest(int hAlgID) {
        readyToUpdate = false;
        hashAlgId = hAlgID;
        hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT);
        reset();
    }

    @Override
    protected void finalize() throws Throwable
    {
        close();
        super.finalize();
    }

	/**
	 * Only t's algorithm id is taken; the new digest opens its own context and starts with an
	 * empty hash, not with t's data.
	 */
	public GammaGost3411Digest(GammaGost3411Digest t) {
        readyToUpdate = false;
        hashAlgId = t.hashAlgId;
        hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT);
        reset();
	}

	/**
	 * The block size of the algorithm, as HMAC needs it: 64 bytes for SHA1, SHA256 and the
	 * 2012 hashes, 32 for the others.
	 */
	public int getByteLength() {
		// For example, with CALG_SHA_256 this returns 64, and with CALG_TGR3411 it returns 32.
		int ret = 32;
		if(hashAlgId == LibraryWrapper.CALG_SHA_160 || hashAlgId == LibraryWrapper.CALG_SHA_256 || hashAlgId == 32803 || hashAlgId == 32802)
			ret = 64;
		return ret;
	}

	public String getAlgorithmName() {
        // Any id not listed here falls through to the GOST3411 name.
        if(hashAlgId == LibraryWrapper.CALG_TGR3411)
            return "GOST3411";
        else if(hashAlgId == LibraryWrapper.CALG_SHA_160)
            return "SHA1";
        else if(hashAlgId == LibraryWrapper.CALG_SHA_256)
            return "SHA256";
        else if(hashAlgId == 32796)
            return "TUMAR";
        else if(hashAlgId == 32789)
            return "CRYPTOPRO";

		return "GOST3411";
	}

	/**
	 * The length is read from the value of a copy of the hash, so the hash itself stays open for
	 * more data. If that query fails, 32 is returned.
	 */
	public int getDigestSize() {
		int ret = 32;
		try {
			Number hHashCopy = TumarCspFunctions.cpDuplicateHash(hProvLocal, hHashLocal, 0);
			ret = TumarCspFunctions.cpGetHashParamData(hProvLocal, hHashCopy, LibraryWrapper.HP_HASHVAL, 0).length;
			TumarCspFunctions.cpDestroyHash(hProvLocal, hHashCopy);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * A failed hash call is thrown, so no digest is left without the data.
	 */
	public void update(byte in) {
		byte[] data;
		if(readyToUpdate == false) {
			reset();
		}
		data = new byte[1];
		data[0] = in;
		TumarCspFunctions.cpHashData(hProvLocal, hHashLocal, data, 1, 0);

	}

	public void update(byte[] in, int inOff, int len) {
		byte[] data;
		if(readyToUpdate == false) {
			reset();
		}
		// The slice is copied into its own array because cpHashData is given an array and a length
		// with no offset.
		data = UtilCM.copyByte(in, inOff, len);
		TumarCspFunctions.cpHashData(hProvLocal, hHashLocal, data, len, 0);
	}

	public int doFinal(byte[] out, int outOff) {
        readyToUpdate = false;
        // Reading HP_HASHVAL ends the hash, so it is not read again until reset or the next update
        // recreates it.
        byte[] digest = TumarCspFunctions.cpGetHashParamData(hProvLocal, hHashLocal, LibraryWrapper.HP_HASHVAL, 0);
        // out must have room for digest.length bytes starting at outOff.
        System.arraycopy(digest, 0, out, outOff, digest.length);
        return digest.length;
	}

	public void reset() {
		try {
			try {
				// An error while destroying the old handle is ignored, so a new hash is still
				// created.
				if(hHashLocal.longValue() != 0L) {
					TumarCspFunctions.cpDestroyHash(hProvLocal, hHashLocal);
				}
			} catch (Exception e) {
			}
			hHashLocal = TumarCspFunctions.cpCreateHash(hProvLocal, hashAlgId, 0, 0);
			readyToUpdate = true;
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	public void close() {
		try {
			if(hHashLocal.longValue() != 0L) {
				TumarCspFunctions.cpDestroyHash(hProvLocal, hHashLocal);
			}
		} catch (Throwable e) {
		}
		// Both handles are set to 0, so a second close finds nothing to destroy or release.
		hHashLocal = 0;
		
		try {
			if (hProvLocal.longValue() != 0L) {
				TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
			}
		} catch (Throwable e) {
		}
		hProvLocal = 0;
	}
}
