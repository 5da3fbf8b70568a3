/*
 * Checks that a RevokeRequest survives signing and parsing. For each of four certificate signature
 * OIDs, it builds a request from a certificate, signs it with the matching key, parses the signed
 * bytes and compares every field and the signature. A second request, built from raw issuer,
 * serial and subject fields, makes the same round trip. Changing one byte inside its signed
 * content must then make verification fail.
 */
package kz.prilano.asn1.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.x509.X509Name;
import org.junit.Test;

import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.asn1.cryptopro.KZObjectIndentifiers;
import kz.prilano.cms.Pkcs7DataTest;
import kz.prilano.jce.provider.GammaTechProvider;

public class RevokeRequestTest {

    @Test
    public void signsParsesAndVerifies() throws Exception {
        // The provider is added only when absent, since other tests in the same JVM may already
        // have added it.
        if (Security.getProvider(GammaTechProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new GammaTechProvider());
        }
        KeyPair keys = KeyPairGenerator.getInstance("ECGOST34310", "GAMMA").generateKeyPair();
        // A fixed revocation time, so the parsed date compares exactly.
        DERGeneralizedTime time = new DERGeneralizedTime(new Date(1500000000000L));
        // алгоритм подписи сертификата выбирает хеш запроса
        String[] sigOids = {GammaObjectIndentifiers.gost34310.getId(), KZObjectIndentifiers.GOST_34_310_SIGNATURE.getId(),
                KZObjectIndentifiers.GOSTR_34_10_2015_SIGNATURE_512.getId(),
                KZObjectIndentifiers.GOSTR_34_10_2015_SIGNATURE_256.getId()};
        for (String sigOid : sigOids) {
            // Between passes only the signature OID changes; the key pair and subject stay the
            // same.
            X509Certificate cert = Pkcs7DataTest.certificate(keys, "CN=Әлия Қасымова, SERIALNUMBER=IIN1, C=KZ", sigOid);
            RevokeRequest request = new RevokeRequest(cert, 4, time);
            byte[] signed = request.getSignedRequest(keys.getPrivate(), cert);

            RevokeRequest parsed = new RevokeRequest(signed);
            assertArrayEquals(request.getTBSRequest(), parsed.getTBSRequest());
            assertEquals(4, parsed.getRevokeReason());
            assertArrayEquals(cert.getSerialNumber().toByteArray(), parsed.getCertificateSN());
            // The parsed DN is in the applet's form: SERIALNUMBER becomes SN, and a semicolon ends
            // the name.
            assertEquals("CN=Әлия Қасымова, SN=IIN1, C=KZ;", parsed.getCertificateDN());
            // The issuer is compared in X509Name string form, built from the certificate's issuer
            // name.
            assertEquals(new X509Name(cert.getIssuerDN().getName()).toString(), parsed.getDnIssuer());
            assertEquals(time.getTime(), parsed.getRevokeDate());
            assertEquals(cert, parsed.getSignCertificate());
            assertTrue(sigOid, parsed.verifyRevSignRequest(signed));
        }

        // из полей; измененный байт запроса не проходит проверку
        X509Certificate cert = Pkcs7DataTest.certificate(keys, "CN=Signer", GammaObjectIndentifiers.gost34310.getId());
        // Fields given directly: issuer DN, serial bytes, subject DN, reason and time; the issuer
        // comes back without the space after its comma.
        RevokeRequest request = new RevokeRequest("CN=Issuer, C=KZ", new byte[] {1, 2, 3}, "CN=Ұлан", 1, time);
        byte[] signed = request.getSignedRequest(keys.getPrivate(), cert);
        RevokeRequest parsed = new RevokeRequest(signed);
        assertEquals("CN=Issuer,C=KZ", parsed.getDnIssuer());
        assertArrayEquals(new byte[] {1, 2, 3}, parsed.getCertificateSN());
        assertEquals("CN=Ұлан;", parsed.getCertificateDN());
        assertTrue(request.verifyRevSignRequest(signed));
        byte[] tbs = request.getTBSRequest();
        // Points at the byte 10 bytes before the end of the to-be-signed content inside the signed
        // message, so flipping one bit there breaks its match with the signature.
        int at = indexOf(signed, tbs) + tbs.length - 10;
        signed[at] ^= 1;
        assertFalse(request.verifyRevSignRequest(signed));
    }

    private static int indexOf(byte[] data, byte[] part) {
        // Naive search for the first offset where part occurs; the test fails if there is none.
        for (int i = 0; i + part.length <= data.length; i++) {
            if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        throw new AssertionError("no request in signed data");
    }
}
