/*
 * Builds a softhsm2 token once per JVM and generates an RSA key pair on it. It then checks
 * PKCS11Utils' sessions, login and logout, lookups by label and by modulus, and signing and
 * verification with CKM_SHA256_RSA_PKCS. initToken is public and static so that other test classes
 * share the same token, and the token property it sets last makes any later call return at once.
 * Each test opens its own sessions and closes them in finally. The test that points the token
 * property elsewhere puts it back, since every class in the JVM reads the same properties.
 */
package kz.prilano.pkcs11.jna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Comparator;

import org.junit.BeforeClass;
import org.junit.Test;

import kz.prilano.jce.exception.JCEException;

/**
 * PKCS11Utils on a softhsm2 token with an RSA key pair made through Pkcs11JnaWrapper. softhsm2
 * gives token objects new handles once all sessions are closed, so each test finds the keys
 * again.
 */
public class PKCS11UtilsTest {
	private static final String TOKEN = "gamma-test";
	/**
	 * The PIN is public because PKCS11ServicesTest loads its key store with it.
	 */
	public static final char[] PIN = "5678".toCharArray();
	private static final String KEY = "h1-key";
	private static final byte[] DATA = "data to sign".getBytes(StandardCharsets.UTF_8);

	/**
	 * Once per JVM: writes the softhsm2 config named by SOFTHSM2_CONF (set by surefire), with an
	 * empty token folder beside it, makes the token "gamma-test" there and points the wrapper's
	 * settings at it. softhsm2 labels keys as given, so the lookups run without the terminating
	 * zero (setHsmParams).
	 */
	public static synchronized void initToken() throws Exception {
		// The token property is set only at the end of a successful setup, so a setup that failed
		// earlier leaves it unset and the next call runs again.
		if (System.getProperty(Pkcs11JnaWrapper.TOKEN_PROPERTY) != null)
			return;
		File conf = new File(System.getenv("SOFTHSM2_CONF"));
		File tokens = new File(conf.getParentFile(), "tokens");
		// Sorting the walk in reverse puts files before the folders that hold them, so each delete
		// meets an empty folder. mkdirs then returns false if anything of the old folder survived.
		if (tokens.exists())
			Files.walk(tokens.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		assertTrue(tokens.mkdirs());
		// The whole config is overwritten with one line that points softhsm2 at the new, empty
		// token folder.
		Files.write(conf.toPath(), ("directories.tokendir = " + tokens.getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
		// Error output is merged into the input stream and read to the end before waitFor, so the
		// tool can't block on a full pipe. The text becomes the assertion message when the exit
		// code isn't 0.
		Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", TOKEN,
				"--so-pin", "1234", "--pin", new String(PIN)).redirectErrorStream(true).start();
		String output = new String(init.getInputStream().readAllBytes());
		assertEquals(output, 0, init.waitFor());
		// The library path is only defaulted when no property gives it, so a build can point at
		// another location.
		if (System.getProperty(Pkcs11JnaWrapper.LIBRARY_PROPERTY) == null)
			System.setProperty(Pkcs11JnaWrapper.LIBRARY_PROPERTY, "/usr/lib/softhsm/libsofthsm2.so");
		System.setProperty(Pkcs11JnaWrapper.TOKEN_PROPERTY, TOKEN);
		// setHsmParams runs after the token property is set, so the wrapper's settings pick up
		// this token.
		PKCS11Utils.setHsmParams();
	}

	@BeforeClass
	public static void generateKeyPair() throws Exception {
		initToken();
		long session = PKCS11Utils.connect(PIN);
		// Each template is a contiguous JNA array of exactly as many structures as attributes are
		// set into it.
		CK_ATTRIBUTE[] publicTemplate = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(4);
		publicTemplate[0].setAttr(Pkcs11Constants.CKA_TOKEN, true);
		publicTemplate[1].setAttr(Pkcs11Constants.CKA_LABEL, KEY);
		// A 1024-bit modulus is 1024 / 8 = 128 bytes, the length the other tests check for modulus
		// and signature.
		publicTemplate[2].setAttr(Pkcs11Constants.CKA_MODULUS_BITS, 1024L);
		// The exponent is PKCS11Utils.publicExponent, the same value testSignVerify uses to build
		// the JDK key from the modulus.
		publicTemplate[3].setAttr(Pkcs11Constants.CKA_PUBLIC_EXPONENT, PKCS11Utils.publicExponent);
		CK_ATTRIBUTE[] privateTemplate = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE.ByReference().toArray(3);
		privateTemplate[0].setAttr(Pkcs11Constants.CKA_TOKEN, true);
		privateTemplate[1].setAttr(Pkcs11Constants.CKA_LABEL, KEY);
		// CKA_PRIVATE keeps the private key hidden from sessions that are not logged in, which
		// testFindKeys checks at the end.
		privateTemplate[2].setAttr(Pkcs11Constants.CKA_PRIVATE, true);
		Pkcs11JnaWrapper.C_GenerateKeyPair(session, Pkcs11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN, publicTemplate, privateTemplate);
		PKCS11Utils.closeSession(session);
	}

	@Test
	public void testConnectLoginLogout() {
		long session = PKCS11Utils.connect(PIN);
		assertNotEquals(0, session);
		// Already logged in: logs out and in again, so a wrong PIN is still refused.
		PKCS11Utils.login(session, PIN);
		try {
			// The error code and its name appear in the message, with the code in hex, 0xA0.
			PKCS11Utils.login(session, "0000".toCharArray());
			fail();
		} catch (Pkcs11Exception e) {
			assertEquals(Pkcs11Constants.CKR_PIN_INCORRECT, e.getErrorCode());
			assertEquals("PKCS#11 err code: 0xA0; message: CKR_PIN_INCORRECT", e.getMessage());
		}
		PKCS11Utils.login(session, PIN);
		// logout and closeSession are each called twice; the second call on a logged-out or closed
		// session must not throw.
		PKCS11Utils.logout(session);
		PKCS11Utils.logout(session);
		PKCS11Utils.closeSession(session);
		PKCS11Utils.closeSession(session);

		try {
			// connect wraps the PKCS#11 failure in a JCEException whose message keeps the return
			// value's name.
			PKCS11Utils.connect("0000".toCharArray());
			fail();
		} catch (JCEException e) {
			assertTrue(e.getMessage().contains("CKR_PIN_INCORRECT"));
		}
		// The token property is changed for this check only, and the finally block restores it
		// before other tests read it.
		System.setProperty(Pkcs11JnaWrapper.TOKEN_PROPERTY, "absent");
		try {
			PKCS11Utils.connect(PIN);
			fail();
		} catch (JCEException e) {
			assertEquals("Token isn't present", e.getMessage());
		} finally {
			System.setProperty(Pkcs11JnaWrapper.TOKEN_PROPERTY, TOKEN);
		}
	}

	@Test
	public void testFindKeys() {
		long session = PKCS11Utils.connect(PIN);
		try {
			// The lookups differ on a missing label: getPublicKey returns 0, while getPrivateKeyId
			// throws.
			assertNotEquals(0, PKCS11Utils.getPrivateKeyId(session, KEY));
			long publicKey = PKCS11Utils.getPublicKey(session, KEY);
			assertNotEquals(0, publicKey);
			assertEquals(0, PKCS11Utils.getPublicKey(session, "absent"));
			assertTrue(PKCS11Utils.isEntryExists(session, KEY, Pkcs11Constants.CKO_PRIVATE_KEY));
			assertFalse(PKCS11Utils.isEntryExists(session, "absent", Pkcs11Constants.CKO_PRIVATE_KEY));
			try {
				PKCS11Utils.getPrivateKeyId(session, "absent");
				fail();
			} catch (JCEException e) {
				assertEquals("engine error: private key was not found: absent", e.getMessage());
			}
			// The length is in bytes: 1024 bits / 8 = 128.
			assertEquals(128, PKCS11Utils.getPublicKeyLength(session, KEY));
			byte[] modulus = PKCS11Utils.getPublicKeyValue(session, publicKey);
			assertEquals(128, modulus.length);
			// Looking up by the modulus finds the same handle as looking up by the label.
			assertEquals(publicKey, PKCS11Utils.getPublicKey(session, modulus));
			// softhsm2 has neither the vendor key algorithm attribute nor GOST values on RSA keys.
			try {
				PKCS11Utils.getKeyAlg(session, publicKey);
				fail();
			} catch (JCEException e) {
				assertEquals(Pkcs11Constants.CKR_ATTRIBUTE_TYPE_INVALID, ((Pkcs11Exception) e.getCause()).getErrorCode());
			}
			try {
				PKCS11Utils.getGostPublicKeyValue(session, publicKey);
				fail();
			} catch (JCEException e) {
				assertEquals(Pkcs11Constants.CKR_ATTRIBUTE_TYPE_INVALID, ((Pkcs11Exception) e.getCause()).getErrorCode());
			}
		} finally {
			PKCS11Utils.closeSession(session);
		}
		// Private objects are hidden without a login; a login holds for all sessions, so log out.
		session = PKCS11Utils.connect(null);
		try {
			PKCS11Utils.logout(session);
			assertFalse(PKCS11Utils.isEntryExists(session, KEY, Pkcs11Constants.CKO_PRIVATE_KEY));
		} finally {
			PKCS11Utils.closeSession(session);
		}
	}

	@Test
	public void testSignVerify() throws Exception {
		long session = PKCS11Utils.connect(PIN);
		try {
			long publicKey = PKCS11Utils.getPublicKey(session, KEY);
			long privateKey = PKCS11Utils.getPrivateKeyId(session, KEY);
			// The 128 given here matches the modulus length, and the returned signature is that
			// long.
			byte[] sign = PKCS11Utils.sign(session, privateKey, DATA, Pkcs11Constants.CKM_SHA256_RSA_PKCS, 128);
			assertEquals(128, sign.length);
			assertTrue(PKCS11Utils.verify(session, publicKey, DATA, Pkcs11Constants.CKM_SHA256_RSA_PKCS, sign));
			assertFalse(PKCS11Utils.verify(session, publicKey, "other data".getBytes(), Pkcs11Constants.CKM_SHA256_RSA_PKCS, sign));

			// The same modulus as a new token object with exponent 65537, and as a JDK key.
			byte[] modulus = PKCS11Utils.getPublicKeyValue(session, publicKey);
			// createPublicKey makes a new object with its own handle, whose modulus reads back
			// unchanged and which verifies the same signature.
			long created = PKCS11Utils.createPublicKey(session, modulus);
			assertNotEquals(publicKey, created);
			assertArrayEquals(modulus, PKCS11Utils.getPublicKeyValue(session, created));
			assertTrue(PKCS11Utils.verify(session, created, DATA, Pkcs11Constants.CKM_SHA256_RSA_PKCS, sign));
			Signature jdk = Signature.getInstance("SHA256withRSA", "SunRsaSign");
			// BigInteger(1, ...) reads the bytes as an unsigned big-endian number, so a modulus
			// whose top bit is set stays positive.
			jdk.initVerify(KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(
					new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, PKCS11Utils.publicExponent))));
			jdk.update(DATA);
			assertTrue(jdk.verify(sign));
		} finally {
			PKCS11Utils.closeSession(session);
		}
	}
}
