/*
 * Defines a tree of object identifiers under the root 1.2.398, each constant holding a
 * DERObjectIdentifier. Every constant after KZ_id builds its OID by concatenating an earlier
 * constant with a dotted suffix, which works because toString returns the dotted OID. A parent
 * must therefore be declared before its children. getId and toString both give the dotted string,
 * which RevokeRequest uses to select the 2015 hash algorithms.
 */
package kz.prilano.asn1.cryptopro;

import org.bouncycastle.asn1.DERObjectIdentifier;

public enum KZObjectIndentifiers {
    /**
     * Worked chain: KZ_id is 1.2.398, BASIC_CRYPTOGRAPHY 1.2.398.3.10, ALGORITHMS 1.2.398.3.10.1,
     * HASH 1.2.398.3.10.1.3, and GOST_34_11_2015_512 becomes 1.2.398.3.10.1.3.3.
     */
    KZ_id("1.2.398"), BASIC_CRYPTOGRAPHY(KZ_id + ".3.10"), ALGORITHMS(BASIC_CRYPTOGRAPHY + ".1"),
    // signature
    SIGNATURE(ALGORITHMS + ".1"), GOST_34_310(SIGNATURE + ".1"), GOST_34_310_KEY(GOST_34_310 + ".1"),
    GOST_34_310_KEY_A(GOST_34_310_KEY + ".1"), GOST_34_310_KEY_B(GOST_34_310_KEY + ".2"),
    GOST_34_310_KEY_C(GOST_34_310_KEY + ".3"), GOST_34_310_KEY_D(GOST_34_310_KEY + ".4"),
    GOST_34_310_SIGNATURE(GOST_34_310 + ".2"), GOST_34_310_SIGNATURE_0(GOST_34_310_SIGNATURE + ".1"),
    GOST_34_310_SIGNATURE_1(GOST_34_310_SIGNATURE + ".2"),
    GOSTR_34_10_2015(SIGNATURE + ".2"), GOSTR_34_10_2015_KEY256(GOSTR_34_10_2015 + ".1"),
    GOSTR_34_10_2015_KEY256_A(GOSTR_34_10_2015_KEY256 + ".1"), GOSTR_34_10_2015_KEY512(GOSTR_34_10_2015 + ".2"),
    GOSTR_34_10_2015_KEY512_A(GOSTR_34_10_2015_KEY512 + ".1"),
    GOSTR_34_10_2015_SIGNATURE(GOSTR_34_10_2015 + ".3"),
    GOSTR_34_10_2015_SIGNATURE_256(GOSTR_34_10_2015_SIGNATURE + ".1"),
    GOSTR_34_10_2015_SIGNATURE_512(GOSTR_34_10_2015_SIGNATURE + ".2"),
    // encryption
    ENCRYPTION(ALGORITHMS + ".2"), GOST_28147_89(ENCRYPTION + ".1"),
    GOST_28147_89_PARAMETERS(GOST_28147_89 + ".1"), GOST_28147_89_TEST(GOST_28147_89_PARAMETERS + ".0"),
    GOST_28147_89_A(GOST_28147_89_PARAMETERS + ".1"), GOST_28147_89_B(GOST_28147_89_PARAMETERS + ".2"),
    GOST_28147_89_C(GOST_28147_89_PARAMETERS + ".3"), GOST_28147_89_D(GOST_28147_89_PARAMETERS + ".4"),
    GOST_28147_89_KEY(GOST_28147_89 + ".2"), GOST_28147_89_KEY_28147_89(GOST_28147_89_KEY + ".1"),
    // HASH
    HASH(ALGORITHMS + ".3"), GOST_34_11_95(HASH + ".1"), GOST_34_11_2015_256(HASH + ".2"),
    GOST_34_11_2015_512(HASH + ".3"),

    // key negotiation
    KEY_NEGOTATION(ALGORITHMS + ".4"), GOSTR_34_10_2015_KEY_NEGOTATION(KEY_NEGOTATION + ".1"),
    GOSTR_34_10_2015_KEY_NEGOTATION_256(GOSTR_34_10_2015_KEY_NEGOTATION + ".1"),
    GOSTR_34_10_2015_KEY_NEGOTATION_512(GOSTR_34_10_2015_KEY_NEGOTATION + ".2"),
    GOST_34_10_2015_KZ_A_XHC_512(GOSTR_34_10_2015_KEY_NEGOTATION_512 + ".1"),

    /**
     * Declared after GOST_34_11_95 so that its parent already exists; GOST_34_11_95_1 resolves to
     * 1.2.398.3.10.1.3.1.1.1.
     */
    GOST_34_11_95_PARAMETERS(GOST_34_11_95 + ".1"), GOST_34_11_95_TEST(GOST_34_11_95_PARAMETERS + ".0"),
    GOST_34_11_95_1(GOST_34_11_95_PARAMETERS + ".1");

    private DERObjectIdentifier derObjectIdentifier;

    /**
     * Each OID object is created once, when the enum class initializes, and then shared by every
     * caller.
     */
    KZObjectIndentifiers(String oid) {
        this.derObjectIdentifier = new DERObjectIdentifier(oid);
    }

    public DERObjectIdentifier getDERObjectIdentifier() {
        return derObjectIdentifier;
    }

    /**
     * Returns the same dotted string as toString, which lets constants be concatenated directly in
     * the declarations above.
     */
    public String getId() {
        return derObjectIdentifier.getId();
    }

    @Override
    public String toString() {
        return derObjectIdentifier.getId();
    }

}
