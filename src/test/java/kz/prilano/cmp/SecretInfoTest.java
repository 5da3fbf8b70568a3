/*
 * Builds an add body from the same parameter map with AdminSecretInfo and UserSecretInfo, and
 * checks how the DN and the display name come out. The admin body is read as raw ASN.1: its first
 * element is an implicitly tagged octet string holding the DN bytes, decoded as cp1251, and the
 * value of the userName attribute must carry the same bytes. The user body is read back through
 * parseBody to the same strings.
 */
package kz.prilano.cmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1Set;
import org.junit.Test;

/**
 * The secret bodies carry Cyrillic names in cp1251 whatever the platform's charset.
 */
public class SecretInfoTest {

    @Test
    public void keepsCyrillicNamesInCp1251() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("commonName", "Иван Иванов");
        params.put("country", "KZ");
        params.put("uid", "ivanov");
        params.put("userPassword", "pass");
        params.put("displayName", "Подпись");
        ASN1Sequence admin = (ASN1Sequence) ASN1Object.fromByteArray(new AdminSecretInfo().createAddBody(params));
        // false reads the implicitly tagged object directly as an octet string.
        byte[] dn = ASN1OctetString.getInstance((ASN1TaggedObject) admin.getObjectAt(0), false).getOctets();
        assertEquals("CN=Иван Иванов;C=KZ;", new String(dn, "cp1251"));
        // the userName attribute repeats the DN in the same bytes
        ASN1Sequence userName = (ASN1Sequence) ((ASN1Sequence) admin.getObjectAt(1)).getObjectAt(0);
        assertArrayEquals(dn, ((ASN1OctetString) ((ASN1Set) userName.getObjectAt(1)).getObjectAt(0)).getOctets());

        // The user body makes the round trip through create and parse, so both keep the DN and
        // display name unchanged.
        Map user = new UserSecretInfo().parseBody(new UserSecretInfo().createAddBody(params));
        assertEquals("CN=Иван Иванов;C=KZ;", user.get("userName"));
        assertEquals("Подпись", user.get("displayName"));
    }
}
