/*
 * Registers a fresh profile with a local CaServer through CmpAppletExample.register, encrypts data
 * to the issued exchange certificate and decrypts it with that profile. The server is stopped
 * right after registration, and encryption and decryption then run without it. An envelope made
 * with the data left out must decrypt to null.
 */
package kz.prilano.cmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kz.prilano.cmp.applet.CmpApplet;
import kz.prilano.example.CmpAppletExample;
import kz.prilano.stubs.ca.CaServer;
import kz.prilano.tumarcsp.LibraryWrapper;

public class CMPEncryptTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void encryptsToACertificateAndDecryptsWithItsProfile() throws Exception {
        CaServer ca = new CaServer(0, "admin-pass");
        String profile = "encrypt" + System.nanoTime();
        X509Certificate[] certs;
        try {
            certs = CmpAppletExample.register(new CmpApplet(), ca.getUrl(), profile, "pw", new File(folder.getRoot(), profile + ".bin").getPath(),
                    "admin", "admin-pass");
        } finally {
            // The server is stopped even when registration fails, so no server outlives the test.
            ca.stop();
        }
        byte[] data = "Секретные данные".getBytes(StandardCharsets.UTF_8);
        // certs[0] is the exchange certificate returned by register.
        byte[] envelope = new CMPEncrypt().Encrypt(new X509Certificate[]{certs[0]}, data, true, LibraryWrapper.CALG_GOST);
        assertArrayEquals(data, new CMPEncrypt().Decrypt(profile, envelope));
        // Without the encrypted data the envelope carries only the key: nothing to decrypt
        assertNull(new CMPEncrypt().Decrypt(profile, new CMPEncrypt().Encrypt(new X509Certificate[]{certs[0]}, data, false, LibraryWrapper.CALG_GOST)));
    }
}
