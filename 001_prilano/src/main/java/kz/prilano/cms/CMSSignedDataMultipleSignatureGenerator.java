/*
 * Generates a CMS SignedData that keeps the contents of an existing one and adds further
 * signatures. The full generate overload first copies the original's signer infos, certificates,
 * CRLs and attribute certificates into this generator. It then delegates to
 * CMSSignedDataGenerator, so the old signers are written alongside any signers added to this
 * instance. The shorter overloads chain down to it, defaulting to the DATA content type,
 * encapsulation and default signed attributes.
 */
package kz.prilano.cms;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStoreException;
import java.util.Arrays;

import kz.prilano.jce.provider.GammaTechProvider;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.x509.NoSuchStoreException;

public class CMSSignedDataMultipleSignatureGenerator extends CMSSignedDataGenerator {
	private CMSSignedData originalCMS;

	public CMSSignedDataMultipleSignatureGenerator(CMSSignedData originalCMSSignedData) {
		originalCMS = originalCMSSignedData;
	}

	@Override
	public CMSSignedData generate(String signedContentType, CMSProcessable content, boolean encapsulate,
			String sigProvider, boolean addDefaultAttributes)
			throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
		try {
			// When both contents are present they must be byte-for-byte equal, because the new
			// signatures go over the original content; both are cast to byte[], so any other
			// content type fails with ClassCastException.
			if (originalCMS.getSignedContent() != null && content != null
					&& !Arrays.equals((byte[]) originalCMS.getSignedContent().getContent(),
							(byte[]) content.getContent())) {
				throw new CMSException("content must be the same as content in the original cms");
			}
			// A null content means re-signing the original's content; if the original has none
			// either, there is nothing to sign and a CMSException is thrown.
			if (content == null) {
				if (originalCMS.getSignedContent() == null) {
					throw new CMSException("Не указаны данные для подписи - content.");
				}
				content = originalCMS.getSignedContent();
			}
			addSigners(originalCMS.getSignerInfos());
			addCertificatesAndCRLs(
					originalCMS.getCertificatesAndCRLs("Collection", GammaTechProvider.PROVIDER_NAME));
			addAttributeCertificates(
					originalCMS.getAttributeCertificates("Collection", GammaTechProvider.PROVIDER_NAME));
			return super.generate(signedContentType, content, encapsulate, sigProvider, addDefaultAttributes);
		} catch (CertStoreException e) {
			e.printStackTrace();
			throw new CMSException(e.getMessage());
		} catch (NoSuchStoreException e) {
			e.printStackTrace();
			throw new CMSException(e.getMessage());
		}
	}

	@Override
	public CMSSignedData generate(String signedContentType, CMSProcessable content, boolean encapsulate,
			String sigProvider) throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
		return generate(signedContentType, content, encapsulate, sigProvider, true);
	}

	@Override
	public CMSSignedData generate(CMSProcessable content, boolean encapsulate, String sigProvider)
			throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
		return generate(DATA, content, encapsulate, sigProvider);
	}

	@Override
	public CMSSignedData generate(CMSProcessable content, String sigProvider) throws NoSuchAlgorithmException,
			NoSuchProviderException, CMSException {
		return generate(content, true, sigProvider);
	}

	/**
	 * Re-signs the original content with encapsulation on; if the original has no signed content,
	 * the null reaches the full overload and ends in its CMSException.
	 */
	public CMSSignedData generate(String sigProvider) throws NoSuchAlgorithmException,
			NoSuchProviderException, CMSException {
		return generate(DATA, originalCMS.getSignedContent(), true, sigProvider);
	}

}
