package kz.prilano.asn1.cryptopro;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Идентификаторы алгоритмов хеширования и подписи GAMMA (ветка 1.3.6.1.4.1.6801, как в
 * ProviderAlgs, но отдельно от идентификаторов ключей).
 */
public interface GammaObjectIndentifiers {
    // хеширование
    DERObjectIdentifier gost34311 = new DERObjectIdentifier("1.3.6.1.4.1.6801.1.1.1");
    DERObjectIdentifier tumar = new DERObjectIdentifier("1.3.6.1.4.1.6801.1.1.2");

    // подпись
    DERObjectIdentifier gost34310 = new DERObjectIdentifier("1.3.6.1.4.1.6801.1.2.1");
    DERObjectIdentifier gost3410_2012_512 = new DERObjectIdentifier("1.3.6.1.4.1.6801.1.2.2");
    DERObjectIdentifier gost3410_2012_256 = new DERObjectIdentifier("1.3.6.1.4.1.6801.1.2.3");
}
