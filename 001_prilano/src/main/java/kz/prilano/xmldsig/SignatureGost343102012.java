/*
 * Groups four xmlsec signature classes for GOST 512-bit and 256-bit algorithms. Each class only
 * passes its URI to the base, which resolves the JCA name and obtains the GAMMA Signature.
 */
package kz.prilano.xmldsig;

import org.apache.xml.security.signature.XMLSignatureException;

public class SignatureGost343102012 {

	public static class Gost343102012Gost343112012512 extends SignatureBaseGamma {
		public Gost343102012Gost343112012512() throws XMLSignatureException {
			super("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512");
		}
	}

	public static class Gost34102015Gost34112015512 extends SignatureBaseGamma {
		public Gost34102015Gost34112015512() throws XMLSignatureException {
			super("urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34102015-gostr34112015-512");
		}
	}

	public static class Gost343102012Gost343112012256 extends SignatureBaseGamma {
		public Gost343102012Gost343112012256() throws XMLSignatureException {
			super("urn:EAEU:Signature:gostr34.10-2012-256");
		}
	}

	/**
	 * This is a second URI for a 256-bit pair. The JCA name each class gets depends only on its
	 * own JCEMapper mapping.
	 */
	public static class Gost343102012Gost343112012256_ru extends SignatureBaseGamma {
		public Gost343102012Gost343112012256_ru() throws XMLSignatureException {
			super("urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-256");
		}
	}
}
