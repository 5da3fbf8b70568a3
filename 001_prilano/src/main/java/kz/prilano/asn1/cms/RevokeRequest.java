/*
 * Builds, signs, parses and verifies a certificate revocation request carried as CMS signed data.
 * The value constructors store the issuer DN, serial, subject DN, reason and time. getTBSRequest
 * assembles these into a DER structure: a control sequence holding a transaction-id control and a
 * revocation control, followed by three empty sequences. getSignedRequest signs those bytes with a
 * digest chosen from the signer certificate's algorithm name. The byte-array constructor walks the
 * same element positions to recover the fields and the signer certificate, with the subject DN
 * passing through CharacterEncodingConvertor and windows-1251 in both directions.
 */
package kz.prilano.asn1.cms;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import kz.prilano.asn1.cryptopro.KZObjectIndentifiers;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import kz.prilano.cms.CMSSignedDataGenerator;
import kz.prilano.cms.Pkcs7Data;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import kz.prilano.core.convertors.CharacterEncodingConvertor;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.CertificateFieldsResolver;

public class RevokeRequest {
    private String dnIssuer = null;
    private byte[] snSubject = null;
    private String dnSubject = null;
    private DERGeneralizedTime time = null;
    private int revReason = 0;
    /**
     * Cached DER of the request content, set by the constructors; while it is non-null,
     * getTBSRequest returns it instead of rebuilding.
     */
    private byte[] tbsRequest = null;
    private X509Certificate sigCert = null;
    private CharacterEncodingConvertor characterEncodingConvertor = new CharacterEncodingConvertor();
    /**
     * Static, so one resolver is shared by every instance.
     */
    private static CertificateFieldsResolver certificateFieldsResolver = new CertificateFieldsResolver();

    /**
     * Any failure is rethrown as RuntimeException with the cause attached, including a
     * ClassCastException when an element has an unexpected type.
     */
    public RevokeRequest(byte[] revokeRequest) {
	try {
	    CMSSignedData signedData = new CMSSignedData(revokeRequest);
	    CertStore store = signedData.getCertificatesAndCRLs("Collection", GammaTechProvider.PROVIDER_NAME);
	    SignerInformationStore sis = signedData.getSignerInfos();
	    Collection signers = sis.getSigners();
	    Iterator signerIt = signers.iterator();
	    // With several signers, each iteration overwrites sigCert, so the first certificate the
	    // store returns for the last signer is kept.
	    while (signerIt.hasNext()) {
		SignerInformation signer = (SignerInformation) signerIt.next();
		Collection certificates = store.getCertificates(signer.getSID());
		Iterator itr = certificates.iterator();
		sigCert = (X509Certificate) itr.next();
	    }
	    byte[] content = (byte[]) signedData.getSignedContent().getContent();
	    ASN1InputStream in = new ASN1InputStream(content);
	    DERSequence reqTBS = (DERSequence) in.readObject();
	    tbsRequest = reqTBS.getDEREncoded();
	    // Element 0 of the content is the control sequence and element 1 of that is the revocation
	    // control, the same positions getTBSRequest writes.
	    DERSequence reqv = (DERSequence) ((DERSequence) reqTBS.getObjectAt(0)).getObjectAt(1);
	    // If this OID differs, nothing is thrown: dnIssuer, snSubject, dnSubject and time stay
	    // null and revReason stays 0, though tbsRequest is already set.
	    if (((DERObjectIdentifier) reqv.getObjectAt(1)).getId().equals("1.3.6.1.5.5.7.7.17")) {
		DERSet set = (DERSet) reqv.getObjectAt(2);
		ASN1Sequence asn1Sequence = (ASN1Sequence) ((ASN1Sequence) set.getObjectAt(0)).getObjectAt(0);
		X509Name x509Name = new X509Name(asn1Sequence);
		dnIssuer = x509Name.toString();
		BigInteger bigInteger = ((DERInteger) ((DERSequence) set.getObjectAt(0)).getObjectAt(1)).getValue();

		snSubject = (byte[]) certificateFieldsResolver
			.getSerialNumber(bigInteger, 1);
		revReason = ((DEREnumerated) ((DERSequence) set.getObjectAt(0)).getObjectAt(2)).getValue().intValue();
		time = (DERGeneralizedTime) ((DERSequence) set.getObjectAt(0)).getObjectAt(3);
		DEROctetString oct = (DEROctetString) ((DERSequence) set.getObjectAt(0)).getObjectAt(4);
		// This reverses the windows-1251 encoding and character mapping, but not the attribute
		// abbreviation or the trailing ';'. For example, a subject built from "CN=A,
		// SERIALNUMBER=IIN1" comes back as "CN=A, SN=IIN1;".
		dnSubject = new String(oct.getOctets(), "windows-1251");
		dnSubject = this.characterEncodingConvertor.convert(dnSubject, CharacterEncodingConvertor.rusChars,
			CharacterEncodingConvertor.kazChars);
	    }
	} catch (Exception e) {
	    throw new RuntimeException("Request not supported. Message: " + e.getMessage(), e);
	}
    }

    /**
     * The TBS bytes are built at once, so the transaction id reflects construction time. If the
     * encoding is unsupported, tbsRequest stays null and every later getTBSRequest call rebuilds.
     */
    public RevokeRequest(String dnIssuer, byte[] snSubject, String dnSubject, int revReason, DERGeneralizedTime time) {
	this.dnIssuer = dnIssuer;
	this.snSubject = snSubject;
	this.dnSubject = dnSubject;
	this.revReason = revReason;
	this.time = time;
	try {
	    this.tbsRequest = getTBSRequest();
	} catch (UnsupportedEncodingException e) {
	    this.tbsRequest = null;
	}
    }

    /**
     * The issuer comes from getIssuerDN().getName() and the subject from the X500Principal string,
     * so the two DN formats may differ.
     */
    public RevokeRequest(X509Certificate revCert, int revReason, DERGeneralizedTime time)
	    throws UnsupportedEncodingException {
	this(revCert.getIssuerDN().getName(),
		(byte[]) certificateFieldsResolver.getSerialNumber(revCert,
			1),
		revCert.getSubjectX500Principal().toString(), revReason, time);
    }

    public RevokeRequest(X509Certificate revCert, int revReason, Date time) throws UnsupportedEncodingException {
	this(revCert, revReason, new DERGeneralizedTime(time));
    }

    /**
     * The revocation time defaults to the moment of construction.
     */
    public RevokeRequest(X509Certificate revCert, int revReason) throws UnsupportedEncodingException {
	this(revCert, revReason, new Date());
    }

    /**
     * A rebuild embeds the current time in the transaction id, so two rebuilds give different
     * bytes. This method never stores its result; only the value constructor caches it.
     */
    public byte[] getTBSRequest() throws UnsupportedEncodingException {
	if (this.tbsRequest == null) {
	    ASN1EncodableVector pkiData = new ASN1EncodableVector();
	    ASN1EncodableVector controlSequence = new ASN1EncodableVector();
	    ASN1EncodableVector revokeRequest = new ASN1EncodableVector();

	    revokeRequest.add(new X509Name(this.dnIssuer));
	    // DERInteger reads the serial bytes as a big-endian two's-complement number.
	    revokeRequest.add(new DERInteger(this.snSubject));
	    revokeRequest.add(new DEREnumerated(this.revReason));
	    revokeRequest.add(this.time);
	    String str = this.dnSubject;
	    // replaceAll takes regular expressions, but these patterns have no special characters. For
	    // example, "GIVENNAME=Ann, SERIALNUMBER=IIN1" becomes "G=Ann, SN=IIN1;" once the ';' is
	    // appended.
	    str = str.replaceAll("GIVENNAME", "G");
	    str = str.replaceAll("SERIALNUMBER", "SN");
	    str = str + ";";
	    str = this.characterEncodingConvertor.convert(str, CharacterEncodingConvertor.kazChars,
		    CharacterEncodingConvertor.rusChars);
	    DEROctetString oct = new BERConstructedOctetString(str.getBytes("windows-1251"));
	    revokeRequest.add(oct);
	    // A single-space sixth element that the parsing constructor never reads.
	    revokeRequest.add(new DERUTF8String(" "));
	    {
		ASN1EncodableVector transactionIdControl = new ASN1EncodableVector();
		transactionIdControl.add(new DERInteger(1));
		transactionIdControl.add(new DERObjectIdentifier("1.3.6.1.5.5.7.7.5"));
		// The transaction id is the integer whose bytes are the DER encoding of the current
		// GeneralizedTime.
		transactionIdControl.add(new DERSet(new DERInteger(new DERGeneralizedTime(new Date()).getDEREncoded())));

		ASN1EncodableVector revokeRequestControl = new ASN1EncodableVector();
		revokeRequestControl.add(new DERInteger(2));
		revokeRequestControl.add(new DERObjectIdentifier("1.3.6.1.5.5.7.7.17"));
		ASN1EncodableVector revokeRequestValues = new ASN1EncodableVector();
		// The revocation sequence is wrapped once in a set; the parsing constructor reads set
		// element 0.
		revokeRequestValues.add(new DERSequence(revokeRequest));
		revokeRequestControl.add(new DERSet(revokeRequestValues));

		controlSequence.add(new DERSequence(transactionIdControl));
		controlSequence.add(new DERSequence(revokeRequestControl));

		pkiData.add(new DERSequence(controlSequence));
		// The three empty sequences complete the four-element structure after the control
		// sequence.
		pkiData.add(new DERSequence());
		pkiData.add(new DERSequence());
		pkiData.add(new DERSequence());

		return new DERSequence(pkiData).getDEREncoded();
	    }

	}
	return this.tbsRequest;
    }

    public byte[] getSignedRequest(PrivateKey key, X509Certificate cert) throws NoSuchProviderException,
	    NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertStoreException, CMSException,
	    IOException {
	if (cert == null) {
	    throw new NullPointerException("Certificate cannot be null");
	}
	CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

	// The name match is exact and case-sensitive. RSA maps to SHA-1, and the 2015 variants take
	// their digest OIDs from KZObjectIndentifiers. Any other name throws before a store or message
	// is created.
	if (cert.getSigAlgName().equals("ECGOST34310")) {
	    gen.addSigner(key, cert, CMSSignedDataGenerator.DIGEST_GOST3411G);
	} else if (cert.getSigAlgName().equals("KZWITHGOST34310")) {
	    gen.addSigner(key, cert, CMSSignedDataGenerator.DIGEST_KZ_GOST_34_11_95);
	} else if (cert.getSigAlgName().equals("RSA")) {
	    gen.addSigner(key, cert, CMSSignedDataGenerator.DIGEST_SHA1);
	} else if (cert.getSigAlgName().equals("KZWITHGOST3410-2015-512")) {
	    gen.addSigner(key, cert, KZObjectIndentifiers.GOST_34_11_2015_512.getId());
	} else if (cert.getSigAlgName().equals("KZWITHGOST3410-2015-256")) {
	    gen.addSigner(key, cert, KZObjectIndentifiers.GOST_34_11_2015_256.getId());
	} else {
	    throw new RuntimeException("Bad signature algorithm name: \"" + cert.getSigAlgName() + "\"");
	}
	// The store holds only the signer certificate, so it is embedded and the parsing constructor
	// can find it by the signer's SID.
	ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
	list.add(cert);
	CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(list),
		GammaTechProvider.PROVIDER_NAME);
	gen.addCertificatesAndCRLs(store);

	CMSProcessableByteArray content = new CMSProcessableByteArray(getTBSRequest());

	// The content type OID and the flag true go to the generator, and the parsing constructor
	// later reads the content back through getSignedContent.
	CMSSignedData signedData = gen.generate("1.3.6.1.5.5.7.12.2", content, true, GammaTechProvider.PROVIDER_NAME);

	return signedData.getEncoded();
    }

    /**
     * Ignores the instance's own fields; re-encodes the input and delegates the check to
     * Pkcs7Data.verify.
     */
    public boolean verifyRevSignRequest(byte[] signedRequest) throws IOException, CMSException {
	CMSSignedData signedData = new CMSSignedData(signedRequest);
	Pkcs7Data sgnData = new Pkcs7Data(signedData.getEncoded());
	return sgnData.verify();
    }

    public int getRevokeReason() {
	return this.revReason;
    }

    public X509Certificate getSignCertificate() {
	return this.sigCert;
    }

    public byte[] getCertificateSN() {
	return this.snSubject;
    }

    public String getCertificateDN() {
	return this.dnSubject;
    }

    @Deprecated
    public String getrevokeDate() {
	// Same result as getRevokeDate: the GeneralizedTime string of the stored time.
	return this.time.getTime();
    }

    public String getRevokeDate() {
	return this.time.getTime();
    }

    public String getDnIssuer() {
	return this.dnIssuer;
    }
}
