/*
 * Generates GOST key pairs on a card token through the provider's KeyPairGenerator and reads them
 * back through the matching KeyStore type. It then signs a fixed text with the stored private key
 * and checks the result against the generated public key. The generate, load, sign and verify
 * helpers all ask for the provider by name, so addProvider must register it before any test runs.
 * Between signatures the tests open a new token connection and then sign again with a key object
 * obtained earlier. assertWrongPin expects a key fetched with a wrong password to fail only once
 * it signs.
 */
package kz.prilano.jce.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import kz.prilano.crypto.pcsc.jacarta.TokenGammaJaCarta;
import kz.prilano.crypto.pcsc.kztoken.TokenKzToken;
import kz.prilano.crypto.pcsc.safenet.TokenSafeNet;
import kz.prilano.jce.exception.JCEHardwareException;

/**
 * Token keys through GAMMA against the stand-in reader (stubs/card): KeyPairGenerator, KeyStore,
 * Signature; verification goes through the CSP stand-in. A new connection to the reader resets the
 * card, which brings up ECGOST3410Signer's retry paths for keys loaded before it.
 */
public class JDKTokenKeyPairGeneratorTest {
    private static final String READER = "CardStub";
    private static final String PIN = "12345678";

    @BeforeClass
    public static void addProvider() {
        // Security.addProvider refuses a second provider of the same name, and the check also
        // avoids building a provider that would not be used.
        if (Security.getProvider(GammaTechProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new GammaTechProvider());
        }
    }

    /**
     * F2: KeyPairGenerator KAZToken, KeyStore KAZTOKEN with the certificate kept for the key,
     * signing; the 0x6414 path; a wrong PIN.
     */
    @Test
    public void kazToken() throws Exception {
        // The alias "33" is also the byte 33 given to setCertificate below, so the certificate is
        // written to the same key that was generated here.
        KeyPair pair = generate("KAZToken", 256, "33");
        KeyStore ks = load("KAZTOKEN");
        assertTrue(Collections.list(ks.aliases()).contains("33"));
        // A freshly generated key has no certificate yet, so both lookups give null until
        // setCertificate writes one.
        assertNull(ks.getCertificate("33"));
        assertNull(ks.getCertificateChain("33"));
        // The RSA key pair only signs a self-issued certificate, since subject and issuer are the
        // same name; its key has nothing to do with the token key it is stored next to.
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate cert = GammaTechProviderTest.certificate("CN=Token", rsa.getPublic(), "CN=Token", rsa.getPrivate(), false);
        TokenKzToken token = new TokenKzToken(READER);
        // The PIN is verified on this connection before the certificate is written to the card.
        token.verifyPin((byte) 2, PIN);
        token.setCertificate((byte) 33, cert.getEncoded());
        // The store is loaded again because the first store read the card before the certificate
        // existed.
        ks = load("KAZTOKEN");
        assertEquals(cert, ks.getCertificate("33"));
        assertEquals(cert, ks.getCertificateChain("33")[0]);
        // The creation date stays null even after a certificate has been stored.
        assertNull(ks.getCreationDate("33"));
        // With a null password, getKey yields a key that signs. At the end of the test, getKey
        // also accepts a wrong password and the failure shows only when that key signs.
        PrivateKey key = (PrivateKey) ks.getKey("33", null);
        assertTrue(verify("ECGOST34310", pair.getPublic(), sign("ECGOST34310", key)));
        // The connection is opened and dropped at once; the next sign uses the key object obtained
        // before it.
        new TokenKzToken(READER);
        assertTrue(verify("ECGOST34310", pair.getPublic(), sign("ECGOST34310", key)));
        // Another connection is opened first, so the wrong-PIN signature also starts after a
        // reconnect.
        new TokenKzToken(READER);
        assertWrongPin("ECGOST34310", (PrivateKey) ks.getKey("33", "wrong".toCharArray()));
    }

    /**
     * G1: KeyPairGenerator JaCarta, eToken and SafeNet (256 and 512 bits), KeyStore JACARTA and
     * SAFENET, signing; the 0x6D00 (no applet) and 0x6414 (no PIN) paths; a wrong PIN.
     */
    @Test
    public void appletTokens() throws Exception {
        // Each pair is {KeyPairGenerator type, KeyStore type}; the first two generator types share
        // one store type.
        for (String[] c : new String[][]{{"JaCarta", "JACARTA"}, {"eToken", "JACARTA"}, {"SafeNet", "SAFENET"}}) {
            for (int size : new int[]{256, 512}) {
                // The size picks the signature algorithm: 256 gives ECGOST34310 and 512 gives
                // GOST2012512withECGOST3410.
                String alg = size == 256 ? "ECGOST34310" : "GOST2012512withECGOST3410";
                // The alias is the generator type followed by the size, so each of the six keys
                // gets its own alias and a later load lists all of them.
                String alias = c[0] + size;
                PublicKey pub = generate(c[0], size, alias).getPublic();
                // The store is loaded after generation so that the new alias is among its aliases.
                KeyStore ks = load(c[1]);
                assertTrue(alias, Collections.list(ks.aliases()).contains(alias));
                assertNull(ks.getCertificate(alias));
                assertNull(ks.getCertificateChain(alias));
                assertNull(ks.getCreationDate(alias));
                PrivateKey key = (PrivateKey) ks.getKey(alias, null);
                assertTrue(alias, verify(alg, pub, sign(alg, key)));
                // A connection through a different token class comes between two signatures with
                // the same key object.
                new TokenKzToken(READER);
                assertTrue(alias, verify(alg, pub, sign(alg, key)));
                // The applet is selected directly for the store type
                // (TokenGammaJaCarta.selectApplet or TokenSafeNet.selectAplet) and must return
                // 0x9000; the signature that follows must still verify.
                assertEquals(0x9000, "JACARTA".equals(c[1]) ? new TokenGammaJaCarta(READER).selectApplet().getRetCode()
                        : new TokenSafeNet(READER).selectAplet().getRetCode());
                assertTrue(alias, verify(alg, pub, sign(alg, key)));
                new TokenKzToken(READER);
                assertWrongPin(alg, (PrivateKey) ks.getKey(alias, "wrong".toCharArray()));
            }
        }
    }

    /**
     * Both initialize calls are made: the int call gives the key size and the spec gives the
     * reader, PIN and alias under which the key is generated on the card.
     */
    private static KeyPair generate(String type, int size, String alias) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(type, GammaTechProvider.PROVIDER_NAME);
        kpg.initialize(size);
        kpg.initialize(new JDKTokenKeyPairGenerator.TokenParameterSpec(READER, PIN, alias));
        return kpg.generateKeyPair();
    }

    private static KeyStore load(String type) throws Exception {
        KeyStore ks = KeyStore.getInstance(type, GammaTechProvider.PROVIDER_NAME);
        // The input stream carries the reader name as bytes rather than a keystore file, and the
        // load password is the card PIN.
        ks.load(new ByteArrayInputStream(READER.getBytes()), PIN.toCharArray());
        return ks;
    }

    private static byte[] sign(String alg, PrivateKey key) throws Exception {
        Signature s = Signature.getInstance(alg, GammaTechProvider.PROVIDER_NAME);
        s.initSign(key);
        // sign and verify feed the same "data" bytes, so a signature from sign only checks with
        // verify over that same text.
        s.update("data".getBytes());
        return s.sign();
    }

    private static boolean verify(String alg, PublicKey key, byte[] sig) throws Exception {
        Signature s = Signature.getInstance(alg, GammaTechProvider.PROVIDER_NAME);
        s.initVerify(key);
        s.update("data".getBytes());
        return s.verify(sig);
    }

    /**
     * This passes only when sign throws a SignatureException caused by JCEHardwareException. A
     * successful sign reaches fail(), whose AssertionError is not caught here.
     */
    private static void assertWrongPin(String alg, PrivateKey key) throws Exception {
        try {
            sign(alg, key);
            fail();
        } catch (SignatureException e) {
            assertTrue(e.getCause() instanceof JCEHardwareException);
        }
    }
}
