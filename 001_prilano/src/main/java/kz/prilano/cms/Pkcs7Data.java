/*
 * Parses a CMS/PKCS#7 signed message with Bouncy Castle and verifies its signatures against
 * content supplied as bytes, a string, a file or a precomputed digest. Every constructor fills the
 * pkcs7 bytes and either a content source or the extract flag, then calls init, which parses the
 * message, keeps the first signer and may copy embedded content into text. The verify methods walk
 * every signer, find a certificate in the message or from the caller, and delegate to
 * verifySignerInfo. verifySignerInfo picks the signature and digest algorithms from the signer's
 * OIDs, hashes the content, checks the signature and compares the messageDigest attribute.
 */
package kz.prilano.cms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERTags;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import kz.prilano.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import kz.prilano.asn1.cryptopro.KZObjectIndentifiers;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import kz.prilano.core.UtilCM;
import kz.prilano.core.utils.EndiannessUtils;
import org.bouncycastle.crypto.RuntimeCryptoException;
import kz.prilano.crypto.digests.GammaGost3411Digest;
import kz.prilano.crypto.params.GammaParameters;
import kz.prilano.crypto.signers.ECGOST3410Signer;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.LibraryWrapper;
import org.bouncycastle.util.Arrays;

/**
 * Instances are built around one parsed message. Only text changes after construction, through
 * retrieveData. The attribute accessors read the first signer, while the verify and certificate
 * methods look at every signer.
 */
public class Pkcs7Data {

    /**
     * Raw encoding of the signed message. It is parsed once, in init.
     */
    private byte[] pkcs7 = null;
    /**
     * Content bytes to hash. They come from a constructor, from init when extracting, or from
     * retrieveData; they stay null for the file and hash constructors.
     */
    private byte[] text = null;
    /**
     * Digest supplied by the caller. verifySignerInfo uses it only when neither file nor text is
     * set.
     */
    private byte[] hash = null;
    /**
     * Content file streamed through the digest at verification time. It takes precedence over text
     * and hash.
     */
    private File file = null;

    /**
     * Chunk size for streaming the content file into the digest.
     */
    private final int DEFAULT_BUF_SIZE = 32768;
    /**
     * Output buffer size for the digest recomputed in verifyHashes; it is large enough for the
     * 64-byte digests selected in verifySignerInfo.
     */
    private final int MAX_HASH_SIZE = 64;

    /**
     * First signer found by init. It stays null when the message has no signers, and then every
     * accessor that reads it throws NullPointerException.
     */
    private SignerInformation info = null;
    /**
     * The parsed message that every verification and certificate lookup reads.
     */
    private CMSSignedData signedData = null;

    /**
     * When true, init replaces text with the encapsulated content, if the message carries any.
     */
    private boolean isExtractContent = false;
    
    /**
     * Helper that verifyHashes uses to detect a byte order mark and swap byte order before
     * rehashing.
     */
    private EndiannessUtils endiannessUtils = new EndiannessUtils();

    /**
     * pkcs7 and data string in the byte array
     *
     * @param pkcs7 in byte[]
     * @param text in byte[]
     */
    public Pkcs7Data(byte[] pkcs7, byte[] text) {
        this.pkcs7 = pkcs7;
        this.text = text;
        // init must run last because it parses pkcs7 and may overwrite text.
        init();
    }

    /**
     * data string and pkcs7 in the byte array
     *
     * @param pkcs7 in byte[]
     * @param textString String
     */
    public Pkcs7Data(byte[] pkcs7, String textString) {
        this.pkcs7 = pkcs7;
        // The bytes, and so the digest and the verification result, can differ between JVMs whose
        // default charsets differ.
        this.text = textString.getBytes(); // default charset of jvm
        init();
    }

    /**
     * pkcs7 in the byte array, data is taken from the signed content
     *
     * @param pkcs7 in byte[]
     */
    public Pkcs7Data(byte[] pkcs7) {
        this.pkcs7 = pkcs7;
        // The flag must be set before init reads it. For a detached message the signed content is
        // null, so text stays null.
        isExtractContent = true;
        init();
    }

    /**
     * pkcs7 in the file, data in the byte array
     *
     * @param fileName String
     * @param text byte[]
     */
    public Pkcs7Data(String fileName, byte[] text) {
        this.text = text;

        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream(fileName);
            // The buffer is sized from available() and filled by a single read call.
            int size = fileStream.available();
            pkcs7 = new byte[size];
            fileStream.read(pkcs7, 0, size);
        } catch (FileNotFoundException e) {
            // Failures reach the caller as unchecked RuntimeExceptions that wrap the cause.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (fileStream != null) {
                try {
                    // A failure on close is printed and swallowed, so it does not replace an
                    // earlier exception or the result.
                    fileStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        init();
    }

    /**
     * pkcs7 in the file, data is String
     *
     * @param fileName String
     * @param textString String
     */
    public Pkcs7Data(String fileName, String textString) {
        // The string is encoded before the signature file is read, so a null string fails before
        // any file is opened.
        text = textString.getBytes(); // default charset of jvm

        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream(fileName);
            int size = fileStream.available();
            pkcs7 = new byte[size];
            fileStream.read(pkcs7, 0, size);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        init();
    }

    /**
     * pkcs7 in the file, data in the file
     *
     * @param fileName String
     * @param textFile File
     */
    public Pkcs7Data(String fileName, File textFile) {

        // The content file is read completely before the signature file is opened.
        FileInputStream textStream = null;
        try {
            textStream = new FileInputStream(textFile);
            int size = textStream.available();

            text = new byte[size];
            textStream.read(text, 0, size);

            // strip UTF-16LE byte order mark
            if (size >= 2 && text[0] == (byte) 0xFF && text[1] == (byte) 0xFE) {
                // Copies size-2 bytes starting at offset 2, dropping only the two mark bytes FF
                // FE. A big-endian FE FF mark is left in place and becomes part of the hashed
                // content.
                text = UtilCM.copyByte(text, 2, size - 2);
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (textStream != null) {
                try {
                    textStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // This read follows the same pattern as the single-file constructors.
        FileInputStream fileStream = null;
        try {
            fileStream = new FileInputStream(fileName);
            int size = fileStream.available();
            pkcs7 = new byte[size];
            fileStream.read(pkcs7, 0, size);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        init();
    }

    /**
     * pkcs7 is byte array, data is file
     *
     * @param pkcs7 byte[]
     * @param file File
     */
    public Pkcs7Data(byte[] pkcs7, File file) {
        this.pkcs7 = pkcs7;
        // The file is not read here. verifySignerInfo streams it on every verification, so it must
        // still exist then.
        this.file = file;
        init();
    }

    /**
     * With isHash true, the second array is used as the content digest. With isHash false, it is
     * ignored and the content is extracted from the message instead.
     */
    public Pkcs7Data(byte[] pkcs7, byte[] hash, boolean isHash) {
        this.pkcs7 = pkcs7;
        if (isHash)
            this.hash = hash;
        else
            this.isExtractContent = true;

        init();
    }

    /**
     * Runs after every constructor has filled its fields, and turns parse errors into
     * RuntimeException.
     */
    private void init() {
        try {
            signedData = new CMSSignedData(pkcs7);

            SignerInformationStore signers = signedData.getSignerInfos();
            Collection signerCollection = signers.getSigners();
            /* get first signer */
            Iterator signerIterator = signerCollection.iterator();
            // Only the first signer is kept for the attribute accessors. The verify methods
            // re-read all signers themselves.
            if (signerIterator.hasNext()) {
                info = (SignerInformation) signerIterator.next();
            }

            // Only attached messages have signed content. Otherwise text keeps whatever the
            // constructor set.
            if(isExtractContent && signedData.getSignedContent() != null){
                // The content object is cast directly to a byte array.
                text = (byte[])signedData.getSignedContent().getContent();
            }

        } catch (CMSException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Return signed attributes in bytes
     *
     * @return byte[]
     */
    public byte[] getSignedAttributesInBytes() throws IOException {
        // Returns the DER encoding of the first signer's signed attributes. This is the exact
        // input that verifySignerInfo feeds to the signature.
        return info.getEncodedSignedAttributes();
    }

    /**
     * Return signed attributes
     *
     * @return AttributeTable
     */
    public AttributeTable getSignedAttributes() {
        return info.getSignedAttributes();
    }

    /**
     * May return null when the signer has no unsigned attributes.
     */
    public AttributeTable getUnsignedAttributes() {
        return info.getUnsignedAttributes();
    }

    /**
     * Get signature as byte array
     *
     * @return byte[]
     */
    public byte[] getSignature() {
        return info.getSignature();
    }

    /**
     * Get encryption algorithm object identifier
     *
     * @return String
     */
    public String getEncryptionAlgOID() {
        // The OID returned here is the one that verifySignerInfo matches against its algorithm
        // table.
        return info.getEncryptionAlgOID();
    }

    /**
     * Get certificate store
     *
     * @return CertStore
     */
    public CertStore getCertStore() {
        // Builds a collection store through the GammaTech provider from the certificates and CRLs
        // in the message. Any failure is wrapped in RuntimeException.
        CertStore certStore = null;
        try {
            certStore = signedData.getCertificatesAndCRLs(
                    "Collection", GammaTechProvider.PROVIDER_NAME);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return certStore;
    }

    /**
     * Get DER encoding of the first value of the signed attribute with the given OID
     *
     * @param oid String
     * @return byte[]
     */
    public byte[] getAttributeByOid(String oid) throws IOException {
        // Only the first attribute value is returned. When the OID is absent, get returns null and
        // the next line throws NullPointerException. For the messageDigest OID, the result is a
        // full DER OCTET STRING, tag and length included.
        AttributeTable attributes = getSignedAttributes();
        Attribute at = attributes.get(new DERObjectIdentifier(oid));
        DEREncodable obj = at.getAttrValues().getObjectAt(0);

        return obj.getDERObject().getEncoded();
    }

    /**
     * Get DER encoding of the first value of the unsigned attribute with the given OID
     *
     * @param oid String
     * @return byte[]
     */
    public byte[] getUnsignedAttributeByOid(String oid) throws IOException {
        // The same lookup over the unsigned attributes. It throws if the signer has none or the
        // OID is absent.
        AttributeTable attributes = getUnsignedAttributes();
        Attribute at = attributes.get(new DERObjectIdentifier(oid));
        DEREncodable obj = at.getAttrValues().getObjectAt(0);

        return obj.getDERObject().getEncoded();
    }

    /**
     * Returns the first certificate in the message whose identifier matches the first signer.
     * Certificates supplied by the caller are not consulted.
     */
    public X509Certificate getCertificateOfSigner()
            throws CMSException, NoSuchProviderException,
            NoSuchAlgorithmException, CertStoreException {
        CertStore store = signedData.getCertificatesAndCRLs("Collection",
                GammaTechProvider.PROVIDER_NAME);

        SignerInformationStore sis = signedData.getSignerInfos();
        Collection<SignerInformation> signers = sis.getSigners();

        Iterator signerIterator = signers.iterator();
        if (signerIterator.hasNext()) {
            SignerInformation signer = (SignerInformation) signerIterator.next();
            Collection<X509Certificate> certificates = (Collection<X509Certificate>) store.getCertificates(signer.getSID());

            Iterator certIterator = certificates.iterator();
            if (certIterator.hasNext()) {
                return (X509Certificate) certIterator.next();
            }
        }

        // Reached when the message has no signers or no certificate matches the first signer.
        throw new CertStoreException("PKCS#7 not have certificate of signer");
    }
    /**
     * Collects every embedded certificate that matches any signer. A certificate matched by two
     * signers is added once for each of them.
     */
    public List<X509Certificate> getCertificatesOfSigners()
            throws CMSException, NoSuchProviderException,
            NoSuchAlgorithmException, CertStoreException {
        ArrayList<X509Certificate> result = new ArrayList<X509Certificate>();
        CertStore store = signedData.getCertificatesAndCRLs("Collection",
                GammaTechProvider.PROVIDER_NAME);

        SignerInformationStore sis = signedData.getSignerInfos();
        Collection<SignerInformation> signers = sis.getSigners();

        for(SignerInformation signer : signers){
            Collection<X509Certificate> certificates = (Collection<X509Certificate>) store.getCertificates(signer.getSID());
            for(X509Certificate x509Certificate : certificates){
                result.add(x509Certificate);
            }
        }

        if(result.size() == 0)
            throw new CertStoreException("PKCS#7 not have certificate of signer");

        return result;
    }

    /**
     * Maps each matched certificate to the SigningCertificateV2 attribute of its signer. Because
     * the map is keyed by certificate, a certificate shared by two signers keeps the later
     * signer's attribute.
     */
    public Map<X509Certificate, SigningCertificateV2> getSigningCertificateV2OfSigners()
            throws CMSException, NoSuchProviderException,
            NoSuchAlgorithmException, CertStoreException {
        HashMap<X509Certificate, SigningCertificateV2> result = new HashMap<X509Certificate, SigningCertificateV2>();

        CertStore store = signedData.getCertificatesAndCRLs("Collection",
                GammaTechProvider.PROVIDER_NAME);

        SignerInformationStore sis = signedData.getSignerInfos();
        Collection<SignerInformation> signers = sis.getSigners();

        for(SignerInformation signer : signers){
            Collection<X509Certificate> certificates = (Collection<X509Certificate>) store.getCertificates(signer.getSID());

            for(X509Certificate x509Certificate : certificates){
                try {
                    // Takes the first attribute value and casts it to a sequence. A missing
                    // attribute table or attribute, or a value of another type, throws inside the
                    // try.
                    SigningCertificateV2 signingCertificateV2 = new SigningCertificateV2(
                            (DERSequence)signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2)
                                    .getAttrValues().getObjects().nextElement());
                    
                    result.put(x509Certificate, signingCertificateV2);
                } catch (Exception e) {
                    // Every such failure becomes this exception without its cause, and the
                    // remaining signers are not examined.
                    throw new CertStoreException("signingCertificateV2 not found for signer");
                }
            }
        }

        if(result.size() == 0)
            throw new CertStoreException("PKCS#7 not have certificate of signer");

        return result;
    }

    @Deprecated
    public boolean verifyOther() {
        // Calling this always throws.
        throw new RuntimeException("Not implemented");
    }

    @Deprecated
    public boolean verifyCapicom() {
        // Behaves exactly like verify(): no external certificate is supplied.
        return verify(null);
    }

    /**
     * Maps the runtime class of an ASN.1 object to a code; the first instanceof test that matches
     * decides. retrieveData accepts only codes 1, 3 and 11. Unlisted classes yield 0.
     */
    private int getType(Object obj) {
        int type = 0;

        try {

            if (obj instanceof DERSequence)
                type = 1;
            else if (obj instanceof DERObjectIdentifier)
                type = 2;
            else if (obj instanceof DEROctetString)
                type = 3;
            else if (obj instanceof DERGeneralizedTime)
                type = 4;
            else if (obj instanceof DERPrintableString)
                type = 5;
            else if (obj instanceof DEREnumerated)
                type = 6;
            else if (obj instanceof DERBitString)
                type = 7;
            else if (obj instanceof DERTaggedObject)
                type = 8;
            else if (obj instanceof DERInteger)
                type = 9;
            else if (obj instanceof DERSet)
                type = 10;
            else if (obj instanceof BERSequence)
                type = 11;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    /**
     * Replaces text with the content found inside the ContentInfo, which is useful when init did
     * not extract it. Nothing is changed when an exception is thrown.
     */
    public void retrieveData() throws Exception {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // This object is the SignedData structure itself, not the encapsulated content.
        Object obj = signedData.getContentInfo().getContent();

        int type = this.getType(obj);

        // DERSequence
        if (type == 1) {
            DERSequence sequence = (DERSequence) obj;
            // In SignedData, the elements are version, digestAlgorithms and encapContentInfo, so
            // index 2 is the encapsulated content info.
            DERSequence innerSequence = (DERSequence) sequence.getObjectAt(2);

            // Index 1 of encapContentInfo is the [0] tagged content. A detached message has only
            // the content type here, so this lookup fails.
            DERTaggedObject taggedObject = (DERTaggedObject) innerSequence.getObjectAt(1);

            // The tagged value is read as an OCTET STRING, and its bytes are the content.
            DEROctetString octetString = (DEROctetString) taggedObject.getObjectParser(DERTags.OCTET_STRING, false);
            byteArrayOutputStream.write(octetString.getOctets());
        }
        // DEROctetString
        else if (type == 3) {
            // A bare octet string is taken as the content unchanged.
            DEROctetString octetString = (DEROctetString) obj;
            byteArrayOutputStream.write(octetString.getOctets());
        }
        // BERSequence
        else if (type == 11) {
            BERSequence sequence = (BERSequence) obj;
            BERSequence innerSequence = (BERSequence) sequence.getObjectAt(2);

            BERTaggedObject taggedObject = (BERTaggedObject) innerSequence.getObjectAt(1);

            // BER content can be split into chunks.
            BERConstructedOctetString constructedOctets = (BERConstructedOctetString) taggedObject.getObjectParser(DERTags.OCTET_STRING, false);

            // Chunks are appended in order, and any element that is not an octet string is
            // skipped. For example, chunks of 3 and 2 bytes give 5 bytes of text.
            Enumeration objectEnumeration = constructedOctets.getObjects();
            while (objectEnumeration.hasMoreElements()) {
                Object element = objectEnumeration.nextElement();
                if (element instanceof DEROctetString) {
                    DEROctetString octetString = (DEROctetString) element;
                    byteArrayOutputStream.write(octetString.getOctets());
                }
            }

        } else
            throw new Exception("Not supported format for the signed message");

        text = byteArrayOutputStream.toByteArray();
    }

    public byte[] getData() throws Exception {
        // Returns null for the file constructor and for a hash given with isHash true, unless
        // retrieveData has since filled text.
        return text;
    }

    /*
     * Verify signature
     */
    public boolean verify() {
        // A signer without an embedded certificate makes this throw rather than return false.
        return verify(null);
    }

    /**
     * Verify signatures using a list of certificates
     *
     * @param x509Certificates
     * @return boolean
     */
    public boolean verifyWithMultipleCertificates(List x509Certificates) {
        // For each signer, the embedded certificates are searched first, then the caller's list.
        // Every signer must pass for the result to be true.
        try {
            CertStore store = signedData.getCertificatesAndCRLs("Collection",
                    GammaTechProvider.PROVIDER_NAME);

            // Wraps the caller's list in a collection store, so it can be searched by signer
            // identifier like the embedded one.
            CertStore passedStore = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(x509Certificates),
                    GammaTechProvider.PROVIDER_NAME);

            SignerInformationStore sis = signedData.getSignerInfos();
            Collection<SignerInformation> signers = sis.getSigners();
            // without a signer nothing is verified
            if (signers.isEmpty())
                return false;

            X509Certificate certificate = null;
            Iterator signerIterator = signers.iterator();
            // The first signer that fails verification stops the loop with false; later signers
            // are not checked.
            while(signerIterator.hasNext()) {
                SignerInformation signer = (SignerInformation) signerIterator.next();
                // Resetting here stops a certificate found for one signer from being reused for
                // the next.
                certificate = null;

        	/* Search in the certificates contained in the signed data */
                Collection certificates = store.getCertificates(signer.getSID());
                Iterator itr = certificates.iterator();
                if (itr.hasNext())
                    certificate = (X509Certificate) itr.next();

                if(certificate == null){
            		/* Search in certificates which was passed in the method's parameters */
                    certificates = passedStore.getCertificates(signer.getSID());
                    itr = certificates.iterator();
                    if (itr.hasNext())
                        certificate = (X509Certificate) itr.next();
                }

                if (certificate != null) {
                    if(!verifySignerInfo(signer, certificate))
                        return false;
                } else{
                    // A signer with no certificate in either source aborts the check. The
                    // exception is rewrapped by the catch below.
                    throw new RuntimeCryptoException("Cannot verify signature "
                            + "without certificate");
                }
            }

        } catch (Exception e) {
            // Every error, including a missing certificate or an unknown provider algorithm,
            // surfaces as RuntimeException rather than false.
            throw new RuntimeException(e);
        }

        return true;
    }

    /*
     * Verify signature
     */
    public boolean verify(X509Certificate x509Certificate) {
        try {
            CertStore store = signedData.getCertificatesAndCRLs("Collection",
                    GammaTechProvider.PROVIDER_NAME);

            SignerInformationStore sis = signedData.getSignerInfos();
            Collection<SignerInformation> signers = sis.getSigners();
            // without a signer nothing is verified
            if (signers.isEmpty())
                return false;

            X509Certificate certificate = null;
            Iterator signerIterator = signers.iterator();
            while(signerIterator.hasNext()) {
                SignerInformation signer = (SignerInformation) signerIterator.next();
                certificate = null;

                Collection certificates = store.getCertificates(signer.getSID());
                Iterator itr = certificates.iterator();
                if (itr.hasNext())
                    certificate = (X509Certificate) itr.next();

                if(certificate == null)
                    certificate = x509Certificate;

                if (certificate != null) {
                    if(!verifySignerInfo(signer, certificate))
                        return false;
                } else{
                    throw new RuntimeCryptoException("Cannot verify signature "
                            + "without certificate");
                }
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return true;
    }

    /**
     * Checks one signer in three steps: read the messageDigest attribute, hash the content with
     * the algorithm chosen from the OIDs, and verify the signature. When signed attributes are
     * present, the digest is then compared.
     */
    private boolean verifySignerInfo(SignerInformation signer,
                                     X509Certificate certificate)
            throws IOException, NoSuchProviderException,
            NoSuchAlgorithmException, SignatureException, InvalidKeyException{
        byte[] hashToData = null;
        byte[] hashFromPkcs = null;
        AttributeTable attributeTable = signer.getSignedAttributes();
        // Without signed attributes there is no messageDigest, so hashFromPkcs stays null.
        if(attributeTable != null){
            Attribute attribute = attributeTable
                    .get(new DERObjectIdentifier(
                            PKCSObjectIdentifiers.pkcs_9_at_messageDigest.getId()));

            if(attribute != null){
                DERObject obj;
                Enumeration e = attribute.getAttrValues().getObjects();
                // Each value is re-encoded and parsed as an OCTET STRING. If several values are
                // present, the last one wins.
                while (e.hasMoreElements()) {
                    obj = (DERObject) e.nextElement();
                    ASN1InputStream asn1Stream = new ASN1InputStream(obj.getEncoded());
                    ASN1OctetString hashOctets = (ASN1OctetString) asn1Stream.readObject();

                    // get hash given type
                    hashFromPkcs = hashOctets.getOctets();
                }
            }
        }


        String signatureAlg = null;
        GammaGost3411Digest messageDigest = null;
        Integer hashAlgId = null;

        // The first matching encryption OID decides the signature name, the digest id and the
        // digest length. The GOST 34.310 and 256-bit variants use 32 bytes and the 512-bit
        // variants use 64.
        if (signer.getEncryptionAlgOID().equals(GammaObjectIndentifiers.gost34310.getId())
                || signer.getEncryptionAlgOID().equals(KZObjectIndentifiers.GOST_34_310_SIGNATURE.getId())) {
            signatureAlg = "ECGOST34310";
            hashAlgId = Integer.valueOf(LibraryWrapper.EC_HASH_ALG_ID);
            hashToData = new byte[32];
        } else if (signer.getEncryptionAlgOID().equals(CryptoProObjectIdentifiers.gostR3410_2001.getId())) {
            signatureAlg = "GOST3411WITHGOST3410-2001";
            hashAlgId = Integer.valueOf(LibraryWrapper.EC_CRYPTO_PRO_HASH_ALG_ID);
            hashToData = new byte[32];
        } else if (signer.getEncryptionAlgOID().equals(GammaObjectIndentifiers.gost3410_2012_512.getId())) {
            signatureAlg = "GOST2012512WITHECGOST3410";
            hashAlgId = Integer.valueOf(LibraryWrapper.GOST_2012_512_HASH_ALG_ID);
            hashToData = new byte[64];
        } else if (signer.getEncryptionAlgOID().equals(GammaObjectIndentifiers.gost3410_2012_256.getId())) {
            signatureAlg = "GOST2012256WITHECGOST3410";
            hashAlgId = Integer.valueOf(LibraryWrapper.GOST_2012_256_HASH_ALG_ID);
            hashToData = new byte[32];
        } else if (signer.getEncryptionAlgOID().equals(KZObjectIndentifiers.GOSTR_34_10_2015_SIGNATURE_512.getId())) {
            signatureAlg = "KZWITHGOST3410-2015-512";
            hashAlgId = Integer.valueOf(LibraryWrapper.GOST_2012_512_HASH_ALG_ID);
            hashToData = new byte[64];
        } else if (signer.getEncryptionAlgOID().equals(KZObjectIndentifiers.GOSTR_34_10_2015_SIGNATURE_256.getId())) {
            signatureAlg = "KZWITHGOST3410-2015-256";
            hashAlgId = Integer.valueOf(LibraryWrapper.GOST_2012_256_HASH_ALG_ID);
            hashToData = new byte[32];
        } else if (signer.getDigestAlgOID().equals(NISTObjectIdentifiers.id_sha256.getId())) {
            signatureAlg = "SHA256withRSA";
            hashAlgId = Integer.valueOf(LibraryWrapper.CALG_SHA_256);
            hashToData = new byte[32];
        } else {
            // Every remaining signer falls back to SHA-1 with RSA and a 20-byte digest.
            signatureAlg = "SHA1withRSA";
            hashAlgId = Integer.valueOf(LibraryWrapper.CALG_SHA_160);
            hashToData = new byte[20];
        }


        // The same digest class computes every algorithm, including the SHA ones, selected by
        // hashAlgId.
        messageDigest = new GammaGost3411Digest(hashAlgId);
        messageDigest.reset();

        // Content precedence is file, then text, then supplied hash.
        if (file != null) {
            FileInputStream fileInputStream = null;
            try {
                byte[] buf = new byte[DEFAULT_BUF_SIZE];
                fileInputStream = new FileInputStream(file);
                int len = 0;
                // Reads until read returns zero or less, feeding only the bytes actually read.
                while ((len = fileInputStream.read(buf, 0, buf.length)) > 0) {
                    messageDigest.update(buf, 0, len);
                }
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (text != null) {
            messageDigest.update(text, 0, text.length);
        } else if(hash != null){
            // The supplied digest becomes hashToData as given, and no digest is computed from
            // content.
            hashToData = hash;
        } else{
            throw new RuntimeCryptoException("Cannot find file or text");
        }

        // result
        if(hash == null)
            messageDigest.doFinal(hashToData, 0);

        Signature signature;

        // The provider resolves the algorithm name chosen above and throws
        // NoSuchAlgorithmException if it lacks one.
        signature = Signature.getInstance(signatureAlg, 
        		GammaTechProvider.PROVIDER_NAME);
        signature.initVerify(certificate.getPublicKey());

        // When signed attributes exist, the signature covers their DER encoding, not the content
        // itself.
        byte[] sigAttr = signer.getEncodedSignedAttributes();

        if (sigAttr != null)
            signature.update(sigAttr);
        else if (text != null)
            signature.update(text);
        else {
            // without signed attributes the signature is over the hash of the file or the hash given
            GammaParameters param = new GammaParameters(certificate.getPublicKey());
            // The raw verifier must hash-agnostically know which digest produced hashToData.
            param.sethashAlgID(hashAlgId.intValue());
            ECGOST3410Signer verifier = new ECGOST3410Signer();
            verifier.init(false, param);
            // This result is returned directly, and the messageDigest comparison below is skipped.
            return verifier.verifySignature(hashToData, signer.getSignature());
        }

        // The signature is checked before the digest comparison, so a bad signature returns false
        // even when the digests match.
        if (!signature.verify(signer.getSignature())) {
            return false;
        }

        // If signed attributes carry a digest, it must match the content digest. With no signed
        // attributes and no digest, a valid signature over the raw text is enough.
        if(hashFromPkcs != null){
            if(!verifyHashes(hashAlgId, hashToData, hashFromPkcs)){
                return false;
            }
        } else if (sigAttr != null) {
            // signed attributes must carry the message digest of the content
            return false;
        }

        return true;
    }

    /**
     * Tries three comparisons in turn: the digest as computed, its copy from
     * UtilCM.inverseCopyByte, and a digest of the text re-encoded as UTF-16 with its byte order
     * changed. The first match returns true.
     */
    private boolean verifyHashes(Integer hashAlgId, byte[] hash, byte[] hashFromPkcs) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        boolean result = Arrays.areEqual(hash, hashFromPkcs);

        if (!result) {
            // The parameter is replaced by the transformed copy, which does not affect the
            // caller's array reference.
            hash = UtilCM.inverseCopyByte(hash, 0, hash.length);
            result = Arrays.areEqual(hash, hashFromPkcs);
            if (!result && text != null) {

                // Java's "Unicode" charset writes a big-endian byte order mark before UTF-16
                // units. For example, the Cp1251 byte 0x41 becomes FE FF 00 41.
                String stringCp1251 = new String(text, "Cp1251");
                byte[] unicode = stringCp1251.getBytes("Unicode");
                byte[] unicodeWithoutBOM = null;
                
                try{
                    // If the helper reports either byte order, the two mark bytes are dropped. If
                    // it throws a runtime exception, the whole array is kept.
                    ByteOrder byteOrder = endiannessUtils.getEndianness(unicode);
                    if(byteOrder.equals(ByteOrder.BIG_ENDIAN) || 
                            byteOrder.equals(ByteOrder.LITTLE_ENDIAN)){
                        unicodeWithoutBOM = new byte[unicode.length - 2];                    
                        System.arraycopy(unicode, 2, unicodeWithoutBOM, 0, unicodeWithoutBOM.length);
                    }
                }catch(RuntimeException re){
                    unicodeWithoutBOM = unicode;
                }
                
                // The byte-swapped bytes are what get hashed, so a stored digest computed over
                // UTF-16 text of the other byte order can still match.
                byte[] resultBytes = endiannessUtils.changeEndianness(unicodeWithoutBOM);

                GammaGost3411Digest digest = new GammaGost3411Digest(hashAlgId);
                // The 64-byte buffer holds the longest digest here. It is then cut to the length
                // that doFinal reports, for example 32 for a 256-bit digest.
                byte[] hashToData = new byte[MAX_HASH_SIZE];

                digest.reset();
                digest.update(resultBytes, 0, resultBytes.length);
                
                int resSize = digest.doFinal(hashToData, 0);
                hashToData = UtilCM.trimArray(hashToData, resSize);

                result = Arrays.areEqual(hashToData, hashFromPkcs);                
            }
        }

        return result;
    }

    public SignerInformation getSignerInformation(){
        // The first signer chosen in init, or null when the message has none.
        return info;
    }
}
