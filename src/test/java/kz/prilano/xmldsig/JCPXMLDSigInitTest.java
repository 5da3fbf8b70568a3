/*
 * Registers the provider, calls JCPXMLDSigInit.init and then, for each URI in URIS, builds an
 * enveloped XML signature with the Apache XML Security library. Each signature is made with one
 * GOST key pair and serialized to text. The text must verify with that pair's public key, but not
 * once the signed content is altered or when checked with a second key pair. Every URI is signed
 * with the same key type, ECGOST34310, and the same reference digest URI.
 */
package kz.prilano.xmldsig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import kz.prilano.jce.provider.GammaTechProvider;

public class JCPXMLDSigInitTest {
    // все URI, которые init() регистрирует как методы подписи
    private static final String[] URIS = {
            "http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311",
            "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha1",
            "http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512",
            "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-512",
            "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-512",
            "urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34102015-gostr34112015-512",
            "urn:ietf:params:xml:ns:pkigovkz:xmlsec:algorithms:gostr34112015-512",
            "urn:EAEU:Signature:gostr34.10-2012-512",
            "urn:EAEU:Signature:gostr34.10-2012-256",
            "urn:EAEU:Signature:gostr34.10-2012",
            "urn:EAEU:Digest:gostr34.11-2012-512",
            "urn:EAEU:Digest:gostr34.11-2012-256",
            "urn:EAEU:Digest:gostr34.11-2012",
            "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-256",
            "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-256"};

    @Test
    public void signsAndVerifiesUnderEachRegisteredUri() throws Exception {
        if (Security.getProvider(GammaTechProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new GammaTechProvider());
        }
        JCPXMLDSigInit.init();
        // Both pairs come from the generator's defaults, with no initialize call.
        KeyPair keys = KeyPairGenerator.getInstance("ECGOST34310", "GAMMA").generateKeyPair();
        KeyPair otherKeys = KeyPairGenerator.getInstance("ECGOST34310", "GAMMA").generateKeyPair();
        for (String uri : URIS) {
            // A fresh document is parsed for each URI, because the signature element is appended
            // to it.
            Document doc = parse("<doc><a>Қолтаңба</a></doc>");
            // The base URI is empty and the signature method is the URI under test.
            XMLSignature signature = new XMLSignature(doc, "", uri);
            doc.getDocumentElement().appendChild(signature.getElement());
            Transforms transforms = new Transforms(doc);
            // The enveloped transform drops the Signature element from the digested content, so
            // appending it to the signed document does not change the reference digest.
            transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
            // The reference URI "" covers the whole document.
            signature.addDocument("", transforms, "http://www.w3.org/2001/04/xmldsig-more#gost34311");
            signature.sign(keys.getPrivate());
            // The library must have resolved the signature method to the provider named GAMMA,
            // which shows init's registration took effect for this URI.
            assertEquals(uri, "GAMMA", signature.getSignedInfo().getSignatureAlgorithm().getJCEProviderName());

            StringWriter xml = new StringWriter();
            // The DOM is serialized to text and verification parses it again, as a receiver of the
            // document would.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
            assertTrue(uri, verify(xml.toString(), keys));
            // Replacing one letter changes the signed content, so the check must fail.
            assertFalse(uri, verify(xml.toString().replace("Қолтаңба", "Колтаңба"), keys));
            assertFalse(uri, verify(xml.toString(), otherKeys));
        }
    }

    private static boolean verify(String xml, KeyPair keys) throws Exception {
        // The parse is namespace aware; without that, getElementsByTagNameNS would find no
        // Signature element.
        Element element = (Element) parse(xml).getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0);
        return new XMLSignature(element, "").checkSignatureValue(keys.getPublic());
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // The text is encoded as UTF-8 before parsing, so its non-ASCII letters reach the parser
        // intact.
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }
}
