/*
 * Catalogues key algorithms: each constant ties an OID string to a display name, a numeric
 * algorithm code, and secret and public key sizes in bits. getByOid looks up a constant from its
 * OID. printAlgs walks the algorithm tables held by an AlgParamUtil and prints one line per entry
 * in the same shape as the constant declarations here. It builds each constant name from the
 * display name, so the output can be pasted in as new constants.
 */
package kz.prilano.jce.provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.tumarcsp.AlgParamUtil;

public enum ProviderAlgs {

    //ГОСТ 34.310-2004/kz A ,  ГОСТ 34.310-2004 A
    EC_256_512_GOST_34_310_2004_kz_A("1.2.398.3.10.1.1.1.1.1", "EC 256/512 (GOST 34.310-2004/kz A)", 10810/*0x2A3A*/, 256, 512),
    //ГОСТ 34.310-2004/kz B, ГОСТ 34.310-2004 B
    EC_256_512_GOST_34_310_2004_kz_B("1.2.398.3.10.1.1.1.1.2", "EC 256/512 (GOST 34.310-2004/kz B)", 10816/*0x2A40*/, 256, 512),
    //ГОСТ 34.310-2004/kz C, ГОСТ 34.310-2004 C
    EC_256_512_GOST_34_310_2004_kz_C("1.2.398.3.10.1.1.1.1.3", "EC 256/512 (GOST 34.310-2004/kz C)", 10817/*0x2A41*/, 256, 512),    
    
    //ГОСТ 34.10-2015/kz A
    EC_256_512_GOST_34_10_2015_kz_A("1.2.398.3.10.1.1.2.1.1", "EC 256/512 (GOST 34.10-2015/kz A)", 10826/*0x2A4A*/, 256, 512),
    //ГОСТ 34.10-2015/kz A
    EC_512_1024_GOST_34_10_2015_kz_A("1.2.398.3.10.1.1.2.2.1", "EC 512/1024(GOST 34.10-2015/kz A)", 10828/*0x2A4C*/, 512, 1024),
    
    EC_256_512_GOST_34_10_2015_kz_A_Xch("1.2.398.3.10.1.4.1.1.1", "EC 256/512 (GOST 34.10-2015/kz A/Xch)", 41045/*0xA055*/, 256, 512),
    EC_512_1024_GOST_34_10_2015_kz_A_Xhc("1.2.398.3.10.1.4.1.2.1", "EC 512/1024(GOST 34.10-2015/kz A/Xhc)", 41035/*0xA04B*/, 512, 1024),
   
    
    EC_384_768_FIPS_PUB_180_2("1.3.6.1.4.1.6801.1.5.10", "EC 384/768 (FIPS PUB 180-2)", 43580/*0xAA3C*/, 384, 768),
    EC_521_1042_FIPS_PUB_180_2("1.3.6.1.4.1.6801.1.5.11", "EC 521/1042(FIPS PUB 180-2)", 43581/*0xAA3D*/, 521, 1042),
    EC_160_320("1.3.6.1.4.1.6801.1.5.12", "EC 160/320 ", 43582/*0xAA3E*/, 160, 320),
    EC_192_384_FIPS_PUB_180_2("1.3.6.1.4.1.6801.1.5.13", "EC 192/384 (FIPS PUB 180-2)", 43583/*0xAA3F*/, 192, 384),
    
    //ГОСТ 34.310-B
    EC_256_512_GOST_34_310_2004_B("1.3.6.1.4.1.6801.1.5.14", "EC 256/512 (GOST 34.310-2004 B)", 43584/*0xAA40*/, 256, 512),
    //ГОСТ 34.310-C
    EC_256_512_GOST_34_310_2004_C("1.3.6.1.4.1.6801.1.5.15", "EC 256/512 (GOST 34.310-2004 C)", 43585/*0xAA41*/, 256, 512),
    
    EC_224_448_FIPS_PUB_180_2("1.3.6.1.4.1.6801.1.5.16", "EC 224/448 (FIPS PUB 180-2)", 43593/*0xAA49*/, 224, 448),
    
    //ГОСТ 34.10-2012-512 A
    EC_512_1024_GOST_34_10_2012_A("1.3.6.1.4.1.6801.1.5.17", "EC 512/1024(GOST 34.10-2012 A)", 43596/*0xAA4C*/, 512, 1024),
    //ГОСТ 34.10-2012-512 B
    EC_512_1024_GOST_34_10_2012_B("1.3.6.1.4.1.6801.1.5.18", "EC 512/1024(GOST 34.10-2012 B)", 43597/*0xAA4D*/, 512, 1024),
    
    
    //RSA    
    RSA_1536("1.3.6.1.4.1.6801.1.5.21", "RSA 1536", 42065/*0xA451*/,    1536, 1536),
    RSA_2048("1.3.6.1.4.1.6801.1.5.22", "RSA 2048", 42066/*0xA452 */,   2048, 2048),
    RSA_3072("1.3.6.1.4.1.6801.1.5.23", "RSA 3072", 42067/*0xA453*/,    3072, 3072),
    RSA_4096("1.3.6.1.4.1.6801.1.5.24", "RSA 4096", 42068/*0xA454*/,    4096, 4096),
    

    
    EC_256_512_GOST_34_310_2004_A("1.3.6.1.4.1.6801.1.5.8", "EC 256/512 (GOST 34.310-2004 A)", 43578/*0xAA3A*/, 256, 512),
    EC_256_512_FIPS_PUB_180_2("1.3.6.1.4.1.6801.1.5.9", "EC 256/512 (FIPS PUB 180-2)", 43579/*0xAA3B*/, 256, 512),
   
    
    EC_384_768_FIPS_PUB_180_2_Xch("1.3.6.1.4.1.6801.1.8.10", "EC 384/768 (FIPS PUB 180-2/Xch)", 41031/*0xA047*/, 384, 768),
   
    
    
    //ГОСТ 34.10-2012-512 A
    EC_512_1024_GOST_34_10_2012_A_Xhc("1.3.6.1.4.1.6801.1.8.11", "EC 512/1024(GOST 34.10-2012 A/Xhc)", 41038/*0xA04E*/, 512, 1024),
    //ГОСТ 34.10-2012-512 B
    EC_512_1024_GOST_34_10_2012_B_Xhc("1.3.6.1.4.1.6801.1.8.12", "EC 512/1024(GOST 34.10-2012 B/Xhc)", 41039/*0xA04F*/, 512, 1024),
   
    EC_521_1042_FIPS_PUB_180_2_Xch("1.3.6.1.4.1.6801.1.8.15", "EC 521/1042(FIPS PUB 180-2/Xch)", 41032/*0xA048*/, 521, 1042),
    
    
    //RSA 
    RSA_1536_Xch("1.3.6.1.4.1.6801.1.8.21", "RSA 1536 (Xch)", 41041/*0xA051*/,    1536, 1536),
    RSA_2048_Xch("1.3.6.1.4.1.6801.1.8.22", "RSA 2048 (Xch)", 41042/*0xA052 */,   2048, 2048),
    RSA_3072_Xch("1.3.6.1.4.1.6801.1.8.23", "RSA 3072 (Xch)", 41043/*0xA053*/,    3072, 3072),
    RSA_4096_Xch("1.3.6.1.4.1.6801.1.8.24", "RSA 4096 (Xch)", 41044/*0xA054*/,    4096, 4096),
    
       
    // ГОСТ 34.310-A    
    EC_256_512_GOST_34_310_2004_A_Xch("1.3.6.1.4.1.6801.1.8.8", "EC 256/512 (GOST 34.310-2004 A/Xch)", 41029/*0xA045*/, 256, 512),

    EC_256_512_FIPS_PUB_180_2_Xch("1.3.6.1.4.1.6801.1.8.9", "EC 256/512 (FIPS PUB 180-2/Xch)", 41033/*0xA049*/, 256, 512);


    /**
     * Dotted OID text; getByOid compares with equals, so a match needs the exact string.
     */
    public final String oid;
    public final String name;
    public final int alg;
    /**
     * For every EC constant the public size is twice the secret size (e.g. 521 and 1042); for
     * every RSA constant the two are equal (e.g. 2048 and 2048).
     */
    public final int sizeSecBits;
    public final int sizePubBits;

    ProviderAlgs(String oid, String name, int alg,  int sizeSecBits, int sizePubBits) {
        this.oid = oid;
        this.name = name;
        this.alg = alg;
        this.sizeSecBits = sizeSecBits;
        this.sizePubBits = sizePubBits;
    }

    /**
     * The keys of getAlgKey drive the loop and are also read from both size maps, whose values are
     * unboxed to int, so each key must be present there too.
     */
    public static void printAlgs(AlgParamUtil algUtil) {
        List<String> list = new ArrayList<String>(algUtil.getAlgKey().keySet());
        Collections.sort(list);
        for (String key : list) {
            int alg = algUtil.getAlgKey().get(key);
            int sizeSecBits = algUtil.getKeySizeSecBits().get(key);
            int sizePubBits = algUtil.getKeySizePubBits().get(key);
            byte algBytes[] = UtilCM.shortToByte((short) alg, 1);
            // getAlgKeyName maps names to keys, so the name is found by searching for the entry
            // whose value is this key.
            String fullName = getKeyByValue(algUtil.getAlgKeyName(), key);
            // Each step turns one separator into an underscore: "EC 256/512 (GOST 34.310-2004 A)"
            // becomes "EC_256_512__GOST_34_310_2004_A_", and the last two steps reduce that to
            // "EC_256_512_GOST_34_310_2004_A", the matching constant's name.
            String name = fullName.replaceAll("\\(", "_");
            name = name.replaceAll("\\)", "_");
            name = name.replaceAll(" ", "_");
            name = name.replaceAll("/", "_");
            name = name.replaceAll("\\-", "_");
            name = name.replaceAll("\\.", "_");
            // A single non-overlapping pass, so a run of three underscores would end up as two.
            name = name.replaceAll("__", "_");
            // Removes one trailing underscore, such as the one left by a closing parenthesis or by
            // the trailing space in "EC 160/320 ".
            name = name.replaceAll("_$", "");
            System.out.println(name + "(\"" + key + "\", \"" + fullName + "\", 0x" + UtilCM.array2hex(algBytes) + ", " + sizeSecBits + ", " + sizePubBits + "),");
        }
    }
    
    /**
     * Linear reverse lookup returning null when nothing matches; if several entries share the
     * value, Hashtable iteration order decides which key comes back.
     */
    private static String getKeyByValue(Hashtable<String, String> hashtable, String value) {
        for (Map.Entry<String, String> entry : hashtable.entrySet()) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return null;
    }
    
    /**
     * A null or unknown OID gives null; no two constants share an OID, so the first match is the
     * only one.
     */
    public static ProviderAlgs getByOid(String oid) {
        for (ProviderAlgs alg : ProviderAlgs.values())
            if (alg.oid.equals(oid)) 
                return alg;
        return null;
    }
    
}
