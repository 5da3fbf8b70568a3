/*
 * Binds the GOST R 34.10-2001 with 34.11 XML signature URI to the GAMMA-backed signature base.
 */
package kz.prilano.xmldsig;

import org.apache.xml.security.signature.XMLSignatureException;

public class SignatureGostr34102001 {

	public static class Gostr34102001Gostr3411 extends SignatureBaseGamma {
		public Gostr34102001Gostr3411() throws XMLSignatureException {
			super("http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411");
		}
	}
}
