/*
 * Two xmlsec signature classes for the RSA-SHA1 and RSA-SHA256 URIs; each signs through the GAMMA
 * provider under the JCA name its URI maps to.
 */
package kz.prilano.xmldsig;

import org.apache.xml.security.signature.XMLSignatureException;

public class SignatureRSA {

	public static class RSAwhisSHA1 extends SignatureBaseGamma {
		public RSAwhisSHA1() throws XMLSignatureException {
			super("http://www.w3.org/2001/04/xmldsig-more#rsa-sha1");
		}
	}

	public static class RSAwhisSHA256Token extends SignatureBaseGamma {
		public RSAwhisSHA256Token() throws XMLSignatureException {
			super("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		}
	}
}
