/*
 * Exercises the provider's KeyStore, KeyPairGenerator, Signature and MessageDigest services named
 * "PKCS11" on the softhsm2 token that PKCS11UtilsTest.initToken prepares. setUp must run initToken
 * before any service is used, because initToken also sets the system properties the PKCS#11
 * wrapper reads. A generated key is found in the store by comparing the alias list before and
 * after generation. Token signatures are cross-checked with the JDK's SunRsaSign provider in both
 * directions.
 */
package kz.prilano.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kz.prilano.pkcs11.jna.PKCS11Utils;
import kz.prilano.pkcs11.jna.PKCS11UtilsTest;

/**
 * GAMMA's "PKCS11" services on the softhsm2 token of PKCS11UtilsTest.
 */
public class PKCS11ServicesTest {
	private static final byte[] DATA = "data to sign".getBytes(StandardCharsets.UTF_8);

	@BeforeClass
	public static void setUp() throws Exception {
		// initToken returns at once when the token property is already set, so running after
		// PKCS11UtilsTest in the same JVM does not rebuild the token.
		PKCS11UtilsTest.initToken();
		if (Security.getProvider(GammaTechProvider.PROVIDER_NAME) == null)
			Security.addProvider(new GammaTechProvider());
	}

	@Test
	public void testKeyStoreKeyPairSignature() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS11", "GAMMA");
		// The store reads no stream; the token PIN is the load password.
		store.load(null, PKCS11UtilsTest.PIN);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("PKCS11", "GAMMA");
		generator.initialize(1024);
		// The aliases are taken before generating so that addedAlias can single out the new one.
		// Any other key added in between would make its size check fail.
		List<String> before = Collections.list(store.aliases());
		KeyPair pair = generator.generateKeyPair();
		String alias = addedAlias(store, before);
		// The new key's alias carries the "keypair-" prefix.
		assertTrue(alias.startsWith("keypair-"));
		assertTrue(store.isKeyEntry(alias));
		assertFalse(store.containsAlias("absent"));

		// The generator's key and the store's key are the same token key: PKCS#1 v1.5 gives the
		// same signature, which the token and the JDK accept.
		Signature signature = Signature.getInstance("PKCS11", "GAMMA");
		signature.initSign(pair.getPrivate());
		signature.update(DATA);
		byte[] sign = signature.sign();
		signature.initSign((PrivateKey) store.getKey(alias, null));
		signature.update(DATA);
		assertArrayEquals(sign, signature.sign());
		signature.initVerify(pair.getPublic());
		signature.update(DATA);
		assertTrue(signature.verify(sign));
		signature.initVerify(pair.getPublic());
		signature.update("other data".getBytes(StandardCharsets.UTF_8));
		assertFalse(signature.verify(sign));
		// Because the JDK's SHA256withRSA accepts it, the token signature is PKCS#1 v1.5 over a
		// SHA-256 digest of the data.
		Signature jdk = Signature.getInstance("SHA256withRSA", "SunRsaSign");
		jdk.initVerify(pair.getPublic());
		jdk.update(DATA);
		assertTrue(jdk.verify(sign));

		// A key from outside the token: its public key is put in the token to verify.
		KeyPairGenerator jdkGenerator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		jdkGenerator.initialize(1024);
		KeyPair outside = jdkGenerator.generateKeyPair();
		jdk.initSign(outside.getPrivate());
		jdk.update(DATA);
		sign = jdk.sign();
		signature.initVerify(outside.getPublic());
		signature.update(DATA);
		assertTrue(signature.verify(sign));
	}

	/**
	 * With PKCS11Utils' default label form (terminating zero), which the other tests switch off,
	 * a generated key is found again by its alias.
	 */
	@Test
	public void testGeneratedKeyWithNullTerminatedLabels() throws Exception {
		// Reflection sets the private static field for every user in the JVM, so the finally block
		// calls setHsmParams to put back the label setting the other tests depend on.
		Field useNullTerminate = PKCS11Utils.class.getDeclaredField("useNullTerminate");
		useNullTerminate.setAccessible(true);
		useNullTerminate.set(null, true);
		try {
			KeyStore store = KeyStore.getInstance("PKCS11", "GAMMA");
			store.load(null, PKCS11UtilsTest.PIN);
			KeyPairGenerator generator = KeyPairGenerator.getInstance("PKCS11", "GAMMA");
			generator.initialize(1024);
			List<String> before = Collections.list(store.aliases());
			KeyPair pair = generator.generateKeyPair();
			String alias = addedAlias(store, before);
			assertTrue(store.containsAlias(alias));
			assertTrue(store.isKeyEntry(alias));
			Signature signature = Signature.getInstance("PKCS11", "GAMMA");
			signature.initSign((PrivateKey) store.getKey(alias, null));
			signature.update(DATA);
			byte[] sign = signature.sign();
			signature.initVerify(pair.getPublic());
			signature.update(DATA);
			assertTrue(signature.verify(sign));
		} finally {
			PKCS11Utils.setHsmParams();
		}
	}

	/**
	 * Only aliases that were not present before remain after removeAll, and exactly one must be
	 * left. With two keys generated in between, the assertion fails rather than guessing which one
	 * to return.
	 */
	private static String addedAlias(KeyStore store, List<String> before) throws Exception {
		List<String> added = Collections.list(store.aliases());
		added.removeAll(before);
		assertEquals(1, added.size());
		return added.get(0);
	}

	@Test
	public void testMessageDigest() throws Exception {
		MessageDigest digest = MessageDigest.getInstance("PKCS11", "GAMMA");
		// The "lost" bytes are dropped by reset, so the digest must equal SHA-256 over DATA alone.
		// This also shows the service computes SHA-256.
		digest.update("lost".getBytes(StandardCharsets.UTF_8));
		digest.reset();
		digest.update(DATA);
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), digest.digest());
		// digest() starts over.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(), digest.digest());
	}
}
