/*
 * Checks the secret-removal utility end to end against a stub CA server. An administrator is first
 * registered through the example applet flow, then the utility's main runs with the server URL and
 * that name while System.out is captured. The finally block restores the stream and stops the
 * server even if the utility throws.
 */
package kz.prilano.cmp.utility;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kz.prilano.cmp.applet.CmpApplet;
import kz.prilano.example.CmpAppletExample;
import kz.prilano.stubs.ca.CaServer;

public class CmpSecretUtilityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void removesTheSecretThroughTheServer() throws Exception {
        CaServer ca = new CaServer(0, "admin-pass");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        try {
            // The nanoTime suffix gives every run a distinct administrator name, and the key file
            // in the temporary folder is named after it.
            String admin = "utility" + System.nanoTime();
            CmpAppletExample.register(new CmpApplet(), ca.getUrl(), admin, "pw", new File(folder.getRoot(), admin + ".bin").getPath(), "admin", "admin-pass");
            // Redirection starts only after registration, so the assertion sees just the utility's
            // output; autoflush pushes each println into the buffer at once.
            System.setOut(new PrintStream(out, true));
            CmpSecretUtility.main(new String[]{ca.getUrl(), admin});
        } finally {
            System.setOut(console);
            ca.stop();
        }
        assertTrue(out.toString(), out.toString().contains("Removal of secretions produced successfully"));
    }
}
