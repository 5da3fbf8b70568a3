/*
 * Adds the TC26 identifiers for GOST R 34.10-2012 keys, the 512-bit 34.11-2012 digest and two
 * digest-with-signature pairs to BouncyCastle's CryptoPro identifiers, so a single interface gives
 * access to both sets.
 */
package kz.prilano.asn1.cryptopro;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Идентификаторы CryptoPro из BouncyCastle и идентификаторы ГОСТ Р 34.10/34.11-2012 (TC26).
 */
public interface CryptoProObjectIdentifiers extends org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers {
    DERObjectIdentifier gostR3410_12_256 = new DERObjectIdentifier("1.2.643.7.1.1.1.1");
    DERObjectIdentifier gostR3410_12_512 = new DERObjectIdentifier("1.2.643.7.1.1.1.2");
    DERObjectIdentifier gost_R3411_12_512 = new DERObjectIdentifier("1.2.643.7.1.1.2.3");
    DERObjectIdentifier gost_R3411_12_512_R3410 = new DERObjectIdentifier("1.2.643.7.1.1.3.3");
    DERObjectIdentifier gost_R3411_12_256_R3410 = new DERObjectIdentifier("1.2.643.7.1.1.3.2");
}
