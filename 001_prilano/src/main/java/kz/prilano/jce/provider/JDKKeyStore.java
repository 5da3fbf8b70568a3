/*
 * Provides an abstract KeyStoreSpi backed by a Tumar CSP key container reached through the
 * provider handle hProv. Subclasses open the container with loadUrlOrProfile, which turns a
 * profile name or URL plus password into a URL and acquires a context, or with loadBlob, which
 * imports key bytes into memory. loadBlob also builds kps; loadUrlOrProfile sets only hProv. The
 * getters read parallel lists in kps (private keys, certificates, CA certificates, creation times)
 * at the index that kps.getIndexSN gives for an alias. Only certificate import writes to the
 * container; the other setters and delete do nothing.
 */
package kz.prilano.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import kz.prilano.jce.exception.CSPException;
import kz.prilano.tumarcsp.CSPUtil;
import kz.prilano.tumarcsp.ErrorResolver;
import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

public abstract class JDKKeyStore extends KeyStoreSpi {
	 /**
	  * After loadUrlOrProfile, profile, url and pass are trimmed and never null; a null input
	  * becomes "".
	  */
	 protected String profile = null;
	 protected String url = null;
	 protected String pass = null;
	
	 /**
	  * Zero means no container context is open; the load methods test for this value with
	  * longValue().
	  */
	 protected Number hProv = 0;
	 /**
	  * Holds the per-entry lists the getters index into; it stays null until loadBlob or other
	  * code assigns it.
	  */
	 protected KeyParams kps = null;
	 protected CSPUtil util = new CSPUtil();
	
	public Key engineGetKey(String alias, char[] password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException {

		// A blank or null alias throws. Once the alias passes, any lookup failure (unknown alias,
		// bad index or cast) prints the trace and returns null.
		if ((alias != null) && (!"".equals(alias.trim()))) {
			try {
				return (Key) kps.getPrivateKeyList()[kps.getIndexSN(alias).intValue()];
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		throw new IllegalArgumentException(
				"Private key not found. Alias is null or empty. Alias: "
						+ alias);
	}

	public Certificate[] engineGetCertificateChain(String alias) {

		// A blank alias throws here, but a failed lookup below returns null.
		if ((alias == null) || ("".equals(alias.trim())))
			throw new IllegalArgumentException("Certificate not found. Alias - " + alias);
		try {
			// The chain is always two entries: the entry's certificate, then the CA certificate
			// stored at the same index.
			Certificate[] chain = new Certificate[2];
			Certificate cert = (Certificate) kps.getCertificateList()[kps.getIndexSN(alias).intValue()];
			chain[0] = cert;

			X509Certificate caCert = (X509Certificate) kps.getCaCertificateList()[kps.getIndexSN(alias).intValue()];
			chain[1] = caCert;

			return chain;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Certificate engineGetCertificate(String alias) {
		// Unlike the methods above, the alias is not checked first; an unknown alias makes the
		// lookup fail and null is returned.
		Object[] certs = kps.getCertificateList();
		try {
			return (Certificate) certs[kps.getIndexSN(alias).intValue()];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Date engineGetCreationDate(String alias) {
		Object[] times = kps.getCreateTimeList();
		try {

			// The same alias index is used in the creation-time list.
			return (Date) times[kps.getIndexSN(alias).intValue()];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password,
			Certificate[] chain) throws KeyStoreException {
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
			throws KeyStoreException {
	}

	public void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException {
		// Stays 0 until a user key is obtained, so the finally block destroys only a real handle.
		Number hKey = 0;
		try {
            // The alias is not used. The certificate goes onto the container's signature key or,
            // failing that, onto its key-exchange key.
            int keySpec = LibraryWrapper.AT_SIGNATURE;
        	try {
                hKey = TumarCspFunctions.cpGetUserKey(hProv, keySpec);
        	} catch (CSPException ex) {
                // No key of this spec: fall back to the other key spec
                if (ex.errorRes.getError()==-2146893811) {
                    keySpec = LibraryWrapper.AT_KEYEXCHANGE;
                    hKey = TumarCspFunctions.cpGetUserKey(hProv, keySpec);
				} else {
					throw ex;
				}
        	}

            try {
				// The DER encoding of the certificate is stored as the key's certificate
				// parameter. If the certificate cannot be encoded, the method throws
				// KeyStoreException.
				TumarCspFunctions.cpSetKeyParam(hProv, hKey, LibraryWrapper.KP_CERTIFICATE, cert.getEncoded(), 0);
			} catch (CertificateEncodingException e) {
				throw new KeyStoreException("Certificate to container not imported",e);
			}
        } finally {
            // The key handle is destroyed whether or not the import succeeded, while the provider
            // context stays open.
            if (hKey.longValue()!=0L) TumarCspFunctions.cpDestroyKey(hProv, hKey);
        }
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
	}

	public Enumeration<String> engineAliases() {
		return kps.getObjectParam();
	}

	public boolean engineContainsAlias(String alias) {
		// Always false, for every alias.
		return false;
	}

	public int engineSize() {
		return kps.getLength();
	}

	public boolean engineIsKeyEntry(String alias) {
		return false;
	}

	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	public String engineGetCertificateAlias(Certificate cert) {
		return null;
	}

	public void engineStore(OutputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		new Throwable("Method is not implemented");
	}
	
	protected boolean loadUrlOrProfile(String url, String profile, String pass, Boolean usePasswordFromConf) {
		// Returns true or throws. Password path: if usePasswordFromConf is set, no password is
		// given and a profile is named, verifyForBta may open a token or ID card profile.
		// Otherwise a silent open by profile name is tried, and its errors are ignored. URL path:
		// runs if no handle is open yet; it converts the profile or URL with the password through
		// a temporary verify context, then opens the result silently.
		this.url = url==null ? "" :  url.trim();
		// The profile name is resolved through ProfileParams before it is trimmed and stored.
		profile = ProfileParams.getProfileName(profile, true);
		this.profile = profile==null ? "" : profile.trim();
		this.pass = pass==null ? "" : pass.trim();
		hProv = 0;

		// Without a password, try to open the profile with its stored password
		if (usePasswordFromConf && this.pass.length()==0 && this.profile.length()!=0) {
			// This call is outside the try below, so a CSPException from verifyForBta goes to the
			// caller instead of falling through to the URL path.
			verifyForBta();
			try {
				// verifyForBta has opened a token or ID card profile already
				if (hProv.longValue()==0L) hProv = TumarCspFunctions.cpAcquireContext(this.profile, LibraryWrapper.CRYPT_SILENT);
			} catch (Throwable t) {
				//If some error - continue load profile
				hProv = 0; 
			}
		}
		
		if (hProv.longValue()==0L) {
			try {
				
				// A verify-only context is opened just for URL conversion and released in the
				// finally block whatever the outcome.
				Number hVerifyProv = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT);
				try {
					// With no URL, one is built from the profile. With a URL but no profile, the
					// URL is rebuilt with the password. With both given, url becomes "" and the
					// context below is acquired with an empty URL.
					if (this.url.length()==0) {
						// Load by profile into URL
						this.url = TumarCspFunctions.cpUrlToNewUrl(this.profile, this.pass, 0, hVerifyProv);
					} else if (this.profile.length()==0) {
						this.url = TumarCspFunctions.cpUrlToNewUrl(this.url, this.pass, 0, hVerifyProv);
					} else {
						this.url = "";
					}
				} finally {
					if (hVerifyProv.longValue()!=0L) TumarCspFunctions.cpReleaseContext(hVerifyProv, 0);
				}
				hProv = TumarCspFunctions.cpAcquireContext(this.url, LibraryWrapper.CRYPT_SILENT);
			} catch (Throwable t) {
				hProv = 0;
				// Any failure here is reported as a possible wrong password, with the real cause
				// attached; hProv is reset to 0 first.
				throw new RuntimeException("Keys loading error. Possible cause: password is incorrect.",t);
			}
		}

		return true;
	}

	/**
	 * Импортирует тело ключа (файл контейнера или PKCS#12) в контейнер в памяти и открывает его.
	 */
	protected void loadBlob(byte[] blob, String pass) {
		// Stored as given; unlike loadUrlOrProfile, null is not replaced and nothing is trimmed.
		this.pass = pass;
		this.url = TumarCspFunctions.importKeyBlobInMemory(blob, pass);
		hProv = TumarCspFunctions.cpAcquireContextInMemory(this.url);
		// The entry lists are read from the newly opened in-memory container.
		kps = new KeyParams(hProv);
	}

	/**
	 * Содержимое потока загрузки как строка: имя профиля, URL или путь к файлу.
	 */
	protected static String readString(InputStream stream) throws IOException {
		// The whole stream is read as UTF-8 and trimmed, so trailing newlines in a profile name or
		// path are dropped.
		return new String(stream.readAllBytes(), "UTF-8").trim();
	}

	protected static String getPassword(char[] password) {
		// A null password becomes "".
		return password == null ? "" : new String(password);
	}

	private void verifyForBta() {
		// Reads the device and password stored in the profile's container URL. For a kztoken or
		// idcard device, an empty stored password is an error; otherwise the profile is opened
		// silently into hProv. For any other device, hProv is not touched. Every failure,
		// including the deliberate one, leaves as CSPException.
		Number hVerifyProv = 0;
		try {
			hVerifyProv = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT);
			String profileUrl = TumarCspFunctions.cpUrlToNewUrl(profile, "", 1, hVerifyProv);	//Profile to container profile
			byte[] profileDev = TumarCspFunctions.cpGetDataFromUrl(hVerifyProv, profileUrl, LibraryWrapper.URL_DEV);
			byte[] profilePass = TumarCspFunctions.cpGetDataFromUrl(hVerifyProv, profileUrl, LibraryWrapper.URL_PASS);
			String profileDevString = null, profilePassString = null;
			try {
				// If decoding fails, both strings stay null, the check below then throws, and the
				// outer catch turns that into the CSPException.
				profileDevString = new String(profileDev, "Cp1251");
				profilePassString = new String(profilePass, "Cp1251");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (profilePassString.length()==0 && (profileDevString.equals("kztoken") || profileDevString.equals("idcard") )) {
				throw new Exception("Password length must be more than 0 symbols for kztoken/idcard");
			} else if (profilePassString.length()>0 && (profileDevString.equals("kztoken") || profileDevString.equals("idcard") )) {
				hProv = TumarCspFunctions.cpAcquireContext(profile, LibraryWrapper.CRYPT_SILENT);
			}
			
		} catch (Throwable t) {
			// The error resolver gets the current hProv, which may still be 0.
			throw new CSPException(new ErrorResolver(hProv), "Password length must be more than 0 symbols for kztoken/idcard. Error load profile ");
		} finally {
			if (hVerifyProv.longValue() != 0L) {
				// The verify context is released even when the check throws.
				TumarCspFunctions.cpReleaseContext(hVerifyProv, 0);
			}
		}
		
	}

}
