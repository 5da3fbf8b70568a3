/*
 * Creates key profiles through ProfileCreator and checks what ProfileInfo and UtilCM report about
 * them. It also imports one key blob into memory twice and checks the lines ProviderAlgs.printAlgs
 * writes. loadCsp constructs a GammaTechProvider, without registering it, before any test runs.
 * Profile names end in System.nanoTime so tests in one JVM do not reuse a name, and their files go
 * into a TemporaryFolder that is dropped after each test.
 */
package kz.prilano.tumarcsp.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kz.prilano.core.UtilCM;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.ProviderAlgs;
import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class ProfileCreatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void loadCsp() {
        new GammaTechProvider();
    }

    @Test
    public void createsProfilesAndUrls() throws Exception {
        String name = "profile" + System.nanoTime();
        String path = new File(folder.getRoot(), "keys/" + name + ".bin").getPath();
        // The name is passed with surrounding spaces, yet the profile is found under the bare
        // name, so the spaces do not become part of it.
        String url = new ProfileCreator().createProfile(" " + name + " ", "file", "secret", path);
        // The key file is created at path, including the keys subfolder under the temporary root.
        assertTrue(new File(path).isFile());

        ProfileInfo info = new ProfileInfo();
        assertTrue(info.isProfileExists(name));
        assertFalse(info.isProfileExists(name + "x"));
        // The URL createProfile returns equals the one UtilCM.getUrl builds from the profile name
        // alone.
        assertEquals(url, UtilCM.getUrl(name, null, -1));
        assertEquals(path, info.getDataFromUrl(url, LibraryWrapper.URL_PARAM));
        // The exchange and signing algorithm fields hold 41029 and 43578, the same numbers passed
        // to createUrl further down.
        assertEquals("41029", info.getDataFromUrl(url, LibraryWrapper.URL_ALG_EXCH));
        assertEquals("43578", info.getDataFromUrl(url, LibraryWrapper.URL_ALG_SIGN));

        // URL с другим паролем и с серийным номером ключа
        String newUrl = UtilCM.getFullProfileName(name, "other", 0);
        assertEquals("other", info.getDataFromUrl(newUrl, LibraryWrapper.URL_PASS));
        // The serial number given as "0a0b" comes back in upper case, "0A0B".
        assertEquals("0A0B", info.getDataFromUrl(UtilCM.getUrl(newUrl, "0a0b", 1), LibraryWrapper.URL_SN));

        String memoryUrl = new ProfileCreator().createUrl(name, "memory", "user", "pw", "", "bin", 41029, 43578);
        assertEquals("memory", info.getDataFromUrl(memoryUrl, LibraryWrapper.URL_DEV));
        assertFalse(new ProfileInfo().isProfileExists("memory-only" + System.nanoTime()));
    }

    @Test
    public void importsKeyBlobsIntoMemory() throws Exception {
        String name = "blob" + System.nanoTime();
        String path = new File(folder.getRoot(), name + ".bin").getPath();
        new ProfileCreator().createProfile(name, "file", "pw", path);
        // A signing key is generated in the profile's context and its handle destroyed; the serial
        // read from KeyParams is then compared with the one of the imported copy.
        Number hProv = TumarCspFunctions.cpAcquireContext(name, 0);
        TumarCspFunctions.cpDestroyKey(hProv, TumarCspFunctions.cpGenKey(hProv, LibraryWrapper.AT_SIGNATURE, 0));
        String serial = (String) new KeyParams(hProv).getObjectParam().nextElement();
        TumarCspFunctions.cpReleaseContext(hProv, 0);

        // The blob is read from the profile file only after the context has been released.
        byte[] blob = UtilCM.loadFile(path);
        // Two imports of the same blob give different names, each its own profile in memory.
        String first = TumarCspFunctions.importKeyBlobInMemory(blob, "pw");
        String second = TumarCspFunctions.importKeyBlobInMemory(blob, "pw");
        assertNotEquals(first, second);
        Number hMemory = TumarCspFunctions.cpAcquireContextInMemory(first);
        // The first in-memory copy reports the same key serial as the file profile.
        assertEquals(serial, new KeyParams(hMemory).getObjectParam().nextElement());
        TumarCspFunctions.cpReleaseContext(hMemory, 0);
    }

    @Test
    public void printsTheAlgorithmsOfTheCsp() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // System.out is swapped for a buffer that flushes on each write and is restored in
        // finally, even when printAlgs throws.
        System.setOut(new PrintStream(out, true));
        try {
            ProviderAlgs.printAlgs(GammaTechProvider.getAlgUtil());
        } finally {
            System.setOut(console);
        }
        // \R matches any line break, so the split works for both \n and \r\n endings.
        List<String> lines = new ArrayList<>(Arrays.asList(out.toString().split("\\R")));
        // One line per enum constant is expected, and the loop below requires each constant's line
        // to be among them.
        assertEquals(ProviderAlgs.values().length, lines.size());
        for (ProviderAlgs alg : ProviderAlgs.values()) {
            // Each line reads NAME("oid", "name", 0xXXXX, secBits, pubBits),; %04X gives at least
            // four upper-case hex digits, so an alg of 0x1F prints as 0x001F.
            String line = alg.name() + "(\"" + alg.oid + "\", \"" + alg.name + "\", 0x"
                    + String.format("%04X", alg.alg) + ", " + alg.sizeSecBits + ", " + alg.sizePubBits + "),";
            assertTrue(line, lines.contains(line));
        }
    }
}
