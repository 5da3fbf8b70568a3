/*
 * Prepares the XML signature library for this package's GOST and RSA signing classes. init runs
 * the library's own initialisation, then registers algorithm URIs in two tables.
 * SignatureAlgorithm maps each URI to an implementation class, and JCEMapper maps each URI to a
 * JCE algorithm name and type. Every failure is printed and swallowed, so init never throws and a
 * caller cannot tell whether it succeeded.
 */
package kz.prilano.xmldsig;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.exceptions.AlgorithmAlreadyRegisteredException;

public class JCPXMLDSigInit {

	public static void init() {
		// doPrivileged runs library initialisation with this class's own permissions when a
		// security manager is active; any Throwable from it is printed and init still goes on to
		// the registrations.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			public Void run() {
				try {
					Init.init();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
				return null;
			}
		});

		DocumentBuilderFactory documentbuilderfactory = null;
		// A failure to create the factory is printed and does not stop init.
		try {
			documentbuilderfactory = DocumentBuilderFactory.newInstance();
			documentbuilderfactory.setNamespaceAware(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// All registrations share one try, so the first URI found already registered, as on a
		// second init call, silently ends the block and the URIs after it are not attempted.
		try {
			// Loading the classes first means a missing implementation raises
			// ClassNotFoundException before any URI here is registered; it lands in the generic
			// catch and the whole block is skipped.
			Class.forName(
					"kz.prilano.xmldsig.SignatureGost34310$Gost34310Gost34311");
			Class.forName(
					"kz.prilano.xmldsig.SignatureGostr34102001$Gostr34102001Gostr3411");
			Class.forName(
					"kz.prilano.xmldsig.SignatureRSA$RSAwhisSHA1");
			Class.forName(
					"kz.prilano.xmldsig.SignatureRSA$RSAwhisSHA256Token");
			Class.forName(
					"kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012512");

			// Several URIs share one class: both cpxmlsec 512 URIs, the unsized EAEU forms and
			// their -512 forms all point to the same class, so any of these identifiers in a
			// document selects the same implementation.
			SignatureAlgorithm.register("http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311",
					"kz.prilano.xmldsig.SignatureGost34310$Gost34310Gost34311");
			SignatureAlgorithm.register("http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411",
					"kz.prilano.xmldsig.SignatureGostr34102001$Gostr34102001Gostr3411");
			SignatureAlgorithm.register("http://www.w3.org/2001/04/xmldsig-more#rsa-sha1",
					"kz.prilano.xmldsig.SignatureRSA$RSAwhisSHA1");
			SignatureAlgorithm.register("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512",
					"kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012512");
			SignatureAlgorithm.register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-512",
					"kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012512");
			SignatureAlgorithm.register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-512",
					"kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012512");

			SignatureAlgorithm.register("urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34102015-gostr34112015-512",
					"kz.prilano.xmldsig.SignatureGost343102012$Gost34102015Gost34112015512");
			SignatureAlgorithm.register("urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34112015-512",
					"kz.prilano.xmldsig.SignatureGost343102012$Gost34102015Gost34112015512");
			
			SignatureAlgorithm.register("urn:EAEU:Signature:gostr34.10-2012-512",
					"kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012512");
			SignatureAlgorithm.register("urn:EAEU:Signature:gostr34.10-2012-256",
					"kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012256");
			SignatureAlgorithm.register("urn:EAEU:Signature:gostr34.10-2012",
					"kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012512");
			SignatureAlgorithm.register("urn:EAEU:Digest:gostr34.11-2012-512",
					"kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012512");
			SignatureAlgorithm.register("urn:EAEU:Digest:gostr34.11-2012-256",
					"kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012256");
			SignatureAlgorithm.register("urn:EAEU:Digest:gostr34.11-2012",
					"kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012512");			

			// The cpxmlsec 256 URIs map to the _ru variant, whereas the EAEU -256 URIs map to the
			// plain 256 class.
			SignatureAlgorithm.register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-256",
					"kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012256_ru");
			SignatureAlgorithm.register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-256",
					"kz.prilano.xmldsig.SignatureGost343102012$Gost343102012Gost343112012256_ru");

		} catch (AlgorithmAlreadyRegisteredException aare) {
			// already registered
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only Throwable is caught here, with no separate case for an existing mapping; any
		// failure prints and skips the mappings that follow it.
		try {
			// The six-argument form also passes zero key and IV lengths and a provider name, which
			// binds this one digest to that provider, while the other mappings leave the choice of
			// provider to JCE.
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#gost34311",
					new JCEMapper.Algorithm("", "GOST3411", "MessageDigest", 0, 0, "GAMMA"));

			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311",
					new JCEMapper.Algorithm("", "ECGOST34310", "Signature"));
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#sha1",
					new JCEMapper.Algorithm("", "sha1", "MessageDigest"));
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#rsa-sha1",
					new JCEMapper.Algorithm("", "RSAwhisSHA1", "Signature"));
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#gostr3411",
					new JCEMapper.Algorithm("", "GOSTR3411","MessageDigest"));
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411",
					new JCEMapper.Algorithm("", "CRYPTOPRO", "Signature"));
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512",
					new JCEMapper.Algorithm("", "GOST3411-2012-512", "MessageDigest"));
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512",
					new JCEMapper.Algorithm("", "GOST2012512withECGOST3410", "Signature"));
			JCEMapper.register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-512",
					new JCEMapper.Algorithm("", "GOST3411-2012-512", "MessageDigest"));
			JCEMapper.register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-512",
					new JCEMapper.Algorithm("", "GOST2012512withECGOST3410", "Signature"));

			// The pkigovkz signature URI maps to the same JCE name as the EAEU -512 and unsized
			// signature URIs, and its digest URI maps to the same 2012-512 digest.
			JCEMapper.register("urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34102015-gostr34112015-512",
					new JCEMapper.Algorithm("", "KZWITHGOST3410-2015-512", "Signature"));
			JCEMapper.register("urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34112015-512",
					new JCEMapper.Algorithm("", "GOST3411-2012-512", "MessageDigest"));
			
			JCEMapper.register("urn:EAEU:Signature:gostr34.10-2012-512",
					new JCEMapper.Algorithm("", "KZWITHGOST3410-2015-512", "Signature"));
			JCEMapper.register("urn:EAEU:Signature:gostr34.10-2012-256",
					new JCEMapper.Algorithm("", "KZWITHGOST3410-2015-256", "Signature"));
			JCEMapper.register("urn:EAEU:Signature:gostr34.10-2012",
					new JCEMapper.Algorithm("", "KZWITHGOST3410-2015-512", "Signature"));
			JCEMapper.register("urn:EAEU:Digest:gostr34.11-2012-512",
					new JCEMapper.Algorithm("", "GOST3411-2012-512", "MessageDigest"));
			JCEMapper.register("urn:EAEU:Digest:gostr34.11-2012-256",
					new JCEMapper.Algorithm("", "GOST3411-2012-256", "MessageDigest"));			
			JCEMapper.register("urn:EAEU:Digest:gostr34.11-2012",
					new JCEMapper.Algorithm("", "GOST3411-2012-512", "MessageDigest"));			
			
			// The cpxmlsec 256 signature URI resolves to the same JCE name as the EAEU -256 URI,
			// even though its SignatureAlgorithm class differs.
			JCEMapper.register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-256",
					new JCEMapper.Algorithm("", "KZWITHGOST3410-2015-256", "Signature"));
			JCEMapper.register("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-256",
					new JCEMapper.Algorithm("", "GOST3411-2012-256", "MessageDigest"));

			// The SHA-256 digest and the RSA with SHA-256 signature get JCE mappings only; this
			// method registers no SignatureAlgorithm class for the rsa-sha256 URI.
			JCEMapper.register("http://www.w3.org/2001/04/xmlenc#sha256",
					new JCEMapper.Algorithm("", "SHA256", "MessageDigest"));
			JCEMapper.register("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
					new JCEMapper.Algorithm("", "SHA256withRSA", "Signature"));
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

	}
	
}
