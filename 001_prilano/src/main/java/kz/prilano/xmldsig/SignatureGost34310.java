/*
 * Binds the GOST 34.310 with 34.311 XML signature URI to the GAMMA-backed signature base.
 */
package kz.prilano.xmldsig;

import org.apache.xml.security.signature.XMLSignatureException;

public class SignatureGost34310 {

	public static class Gost34310Gost34311 extends SignatureBaseGamma {
		public Gost34310Gost34311() throws XMLSignatureException {
			super("http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311");
		}
	}
}
