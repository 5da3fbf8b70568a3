/*
 * Signs and verifies GOST R 34.10 signatures over a hash value that the caller has already
 * computed. init stores the GammaParameters that both methods read, so it must be called first.
 * generateSignature picks a path by the class of the private key. A CSP key signs through a hash
 * handle whose value is set directly. JaCarta, SafeNet and KAZ token keys send the hash to the
 * card and react to its status words by verifying the PIN and retrying. A PKCS#11 key signs
 * through PKCS11Utils. verifySignature always uses the CSP, importing the public key into a
 * temporary context.
 */
package kz.prilano.crypto.signers;

import kz.prilano.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.prilano.core.GammaGOST3410PublicKey;
import kz.prilano.core.UtilCM;
import org.bouncycastle.crypto.CipherParameters;
import kz.prilano.crypto.DSA;
import kz.prilano.crypto.params.GammaParameters;
import kz.prilano.crypto.pcsc.ResponceCard;
import kz.prilano.crypto.pcsc.android.CardException;
import kz.prilano.crypto.pcsc.jacarta.TokenGammaJaCarta;
import kz.prilano.crypto.pcsc.kztoken.TokenKzToken;
import kz.prilano.crypto.pcsc.safenet.TokenSafeNet;
import kz.prilano.jce.exception.JCEHardwareException;
import kz.prilano.jce.provider.JCEECPrivateKey;
import kz.prilano.jce.provider.JCEHsmPkcs11PrivateKey;
import kz.prilano.jce.provider.JCEJaCartaPrivateKey;
import kz.prilano.jce.provider.JCEKAZTokenPrivateKey;
import kz.prilano.jce.provider.JCESafeNetPrivateKey;
import kz.prilano.jce.provider.ProviderAlgs;
import kz.prilano.pkcs11.jna.PKCS11Utils;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class ECGOST3410Signer implements DSA {

	private final static boolean IS_DEBUG = false;

	private GammaParameters keyParam;

	/**
	 * forSigning is ignored, and a parameter of any other type leaves the earlier keyParam in
	 * place.
	 */
	public void init(boolean forSigning, CipherParameters param) {
		if(param instanceof GammaParameters) {
			keyParam = (GammaParameters)param;
		}
	}

	/**
	 * message is the hash value itself; the result is the raw signature bytes in the byte order
	 * each path produces.
	 */
	public byte[] generateSignature(byte[] message) {

		// rHash is the value sent to the cards, and the SafeNet path may replace it with a
		// reordered copy; the CSP and PKCS#11 paths use message as given.
		byte[] rHash = message;

		byte[] rsign = null;

		Number hHash = 0;

		if(keyParam.getPrivKey() instanceof JCEECPrivateKey) {
			try {
				hHash = TumarCspFunctions.cpCreateHash(keyParam.getCSPHandle(), keyParam.gethashAlgID(), 0, 0);
				// HP_HASHVAL sets the hash value directly, so the CSP signs message without hashing
				// it again.
				TumarCspFunctions.cpSetHashParam(keyParam.getCSPHandle(), hHash, LibraryWrapper.HP_HASHVAL, message, 0);
				rsign = TumarCspFunctions.cpSignHashData(
						keyParam.getCSPHandle(),
						hHash,
						keyParam.getCSPkeyType(),
						"",
						0);
			} finally {
				// The hash is destroyed even when signing throws, and only if cpCreateHash
				// returned a handle.
				if(hHash.longValue() != 0L) {
					TumarCspFunctions.cpDestroyHash(keyParam.getCSPHandle(), hHash);
				}
			}
		} else {
			ResponceCard responceCard = null;
			if(keyParam.getPrivKey() instanceof JCEJaCartaPrivateKey) {
				JCEJaCartaPrivateKey privKeyJacarta = (JCEJaCartaPrivateKey)keyParam.getPrivKey();
				TokenGammaJaCarta tokenGammaJaCarta = privKeyJacarta.getToken();
				try {
					// The first attempt is made without a PIN; the status word decides whether to
					// retry.
					responceCard = tokenGammaJaCarta.signature(privKeyJacarta.getName(), rHash);
					// On 0x6D00 the applet is selected and the PIN is verified before signing
					// again; each of these steps must return 0x9000, or an exception is thrown.
					if(responceCard.getRetCode() == 0x6D00){
						responceCard = tokenGammaJaCarta.selectApplet();
						if(responceCard.getRetCode() == 0x9000){
							responceCard = tokenGammaJaCarta.verifyPin(privKeyJacarta.getPassword());
							if(responceCard.getRetCode() == 0x9000){
								responceCard = tokenGammaJaCarta.signature(privKeyJacarta.getName(), rHash);
							}else{
								throw new JCEHardwareException("Signature error password not correct [" +
										Integer.toString(responceCard.getRetCode())+"]");
							}
						}else{
							throw new JCEHardwareException("Signature error applet not available");
						}
					}else if(responceCard.getRetCode() == 0x6414){
						responceCard = tokenGammaJaCarta.verifyPin(privKeyJacarta.getPassword());
						if(responceCard.getRetCode() == 0x9000){
							responceCard = tokenGammaJaCarta.signature(privKeyJacarta.getName(), rHash);
						}else{
							throw new JCEHardwareException("Signature error password not correct [" +
									Integer.toString(responceCard.getRetCode())+"]");
						}
					}
					// This check also covers the retried signature, so a failed retry ends here.
					if(responceCard.getRetCode() != 0x9000)
						throw new JCEHardwareException("Signature error ["+ Integer.toString(responceCard.getRetCode())+"]");
					// Every JaCarta signature goes through reverseParts, whereas SafeNet output is
					// reordered only when it is 128 bytes long.
					rsign = UtilCM.reverseParts(responceCard.getData(), 0);
				} catch (CardException e) {
					throw new JCEHardwareException("Signature error "+e.getMessage());
				}
			} else if(keyParam.getPrivKey() instanceof JCESafeNetPrivateKey) {
				JCESafeNetPrivateKey privKeySafeNet = (JCESafeNetPrivateKey)keyParam.getPrivKey();
				TokenSafeNet tokenSafeNet = privKeySafeNet.getToken();
				try {
					System.out.println("hash: " + UtilCM.array2hex(rHash));
					// Only a 64-byte hash is copied through inverseCopyByte before sending; a
					// 32-byte hash is sent as it is.
					if(rHash.length == 64) {
						rHash = UtilCM.inverseCopyByte(rHash, 0, message.length);
						System.out.println("inverse hash: " + UtilCM.array2hex(rHash));
					}
					responceCard = tokenSafeNet.signature(privKeySafeNet.getName(), rHash);
					if(responceCard.getRetCode() == 0x6D00){
						responceCard = tokenSafeNet.selectAplet();
						if(responceCard.getRetCode() == 0x9000){
							responceCard = tokenSafeNet.verifyPin(privKeySafeNet.getPassword());
							if(responceCard.getRetCode() == 0x9000){
								responceCard = tokenSafeNet.signature(privKeySafeNet.getName(), rHash);
							}else{
								throw new JCEHardwareException("Signature error password not correct [" +
										Integer.toString(responceCard.getRetCode())+"]");
							}
						}else{
							throw new JCEHardwareException("Signature error applet not available");
						}
					}else if(responceCard.getRetCode() == 0x6414){
						responceCard = tokenSafeNet.verifyPin(privKeySafeNet.getPassword());
						if(responceCard.getRetCode() == 0x9000){
							responceCard = tokenSafeNet.signature(privKeySafeNet.getName(), rHash);
						}else{
							throw new JCEHardwareException("Signature error password not correct [" +
									Integer.toString(responceCard.getRetCode())+"]");
						}
					}
					if(responceCard.getRetCode() != 0x9000)
						throw new JCEHardwareException("Signature error ["+ Integer.toString(responceCard.getRetCode())+"]");

					rsign = responceCard.getData();

					// -112 is 0x90 as a signed byte. For example, 66 bytes ending in 0x90 0x00
					// become 64. A result of exactly 64 or 128 bytes is kept whole even when it
					// ends with those bytes.
					int len = rsign.length;
					// strip a trailing 0x90 0x00 status word
					if ( len > 0 && len != 64 && len != 128 &&
							rsign[len - 2] == -112 && rsign[len - 1] == 0) {
						rsign = UtilCM.copyByte(rsign, 0, len - 2);
					}
					// A 128-byte signature is passed through reverseParts, while a 64-byte one is
					// returned as the card gave it.
					if(rsign.length == 128) {
						rsign = UtilCM.reverseParts(rsign, 0);
					}
				} catch (CardException e) {
					throw new JCEHardwareException("Signature error "+e.getMessage());
				}
			} else if(keyParam.getPrivKey() instanceof JCEKAZTokenPrivateKey) {
				JCEKAZTokenPrivateKey privKeyKazToken = (JCEKAZTokenPrivateKey)keyParam.getPrivKey();
				TokenKzToken tokenKzToken = privKeyKazToken.getToken();
				try {
					// This branch has no applet reselect; only 0x6414 leads to a PIN check with
					// reference 0x02, followed by a retry through signature.
					responceCard = tokenKzToken.getSignature(privKeyKazToken.getIdKey(), rHash);
					if(responceCard.getRetCode() == 0x6414){
						responceCard = tokenKzToken.verifyPin((byte)0x02, privKeyKazToken.getPassword());
						if(responceCard.getRetCode() == 0x9000){
							responceCard = tokenKzToken.signature(privKeyKazToken.getIdKey(), rHash);
						}else{
							throw new JCEHardwareException("Signature error password not correct [" +
									Integer.toString(responceCard.getRetCode())+"]");
						}
					}
					if(responceCard.getRetCode() != 0x9000)
						throw new JCEHardwareException("Signature error ["+ Integer.toString(responceCard.getRetCode())+"]");
					rsign = responceCard.getData();
				} catch (CardException e) {
					throw new JCEHardwareException("Signature error "+e.getMessage());
				}
			} else if(keyParam.getPrivKey() instanceof JCEHsmPkcs11PrivateKey) {
				JCEHsmPkcs11PrivateKey privateKey = (JCEHsmPkcs11PrivateKey)keyParam.getPrivKey();
				
				try {
					// When the key asks for it, signing holds the key's sync object, so calls that
					// share that object run one at a time.
					if(privateKey.isSynchronized())  {
						synchronized (privateKey.getSyncObject()) {
							rsign = PKCS11Utils.sign(privateKey.getSession(), privateKey.getPrivateKey(), message, privateKey.getMechanismId(), privateKey.getPublicKeyLen());
						}
					} else {

						// The PKCS#11 path passes the unmodified message together with the key's
						// mechanism and public key length.
						rsign = PKCS11Utils.sign(privateKey.getSession(), privateKey.getPrivateKey(), message, privateKey.getMechanismId(), privateKey.getPublicKeyLen());
					}
				} catch(Exception e) {
					// Any failure, including a runtime one, is wrapped as JCEHardwareException.
					throw new JCEHardwareException("Signature error " + e.getMessage());
				}
			} else {
				throw new JCEHardwareException("Unknown private key ");
			}
		}
		return rsign;
	}

	public boolean verifySignature(byte[] message, byte[] sign) {
		// Stays false if any step throws, so the method never throws for a bad key or signature.
		boolean retCode = false;

        Number hProvLocal = 0;
        Number hPubKey = 0;
        Number hHash = 0;

        try {

            // A temporary context is used here, separate from keyParam's CSP handle, and it is
            // released in the finally block.
            hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT);

            byte[] publicKey;

            // если алгоритм ключа это "GR3410-2012-512" конвертируем публичный ключ
            if (CryptoProObjectIdentifiers.gostR3410_12_512.getId().equals(keyParam.getPublicKeyAlg())) {
                // A key whose OID is not the 2012-512 one is imported with its stored bytes
                // unchanged.
                publicKey = GammaGOST3410PublicKey.convertToGammaPublicKey(keyParam.getPublicKey()
                        , ProviderAlgs.EC_512_1024_GOST_34_10_2012_A.alg);
            } else {
                publicKey = keyParam.getPublicKey();
            }

            // A 0 import key handle means the public key blob is imported without decrypting it
            // with another key.
            hPubKey = TumarCspFunctions.cpImportKey(
                    hProvLocal,
                    publicKey,
                    publicKey.length,
                    Integer.valueOf(0),
                    0);

            hHash = TumarCspFunctions.cpCreateHash(hProvLocal, keyParam.gethashAlgID(), 0, 0);

            // As in signing, the hash value is set directly, so message must already be the hash.
            TumarCspFunctions.cpSetHashParam(hProvLocal, hHash, LibraryWrapper.HP_HASHVAL, message, 0);

            int res = TumarCspFunctions.cpVerifySignature(hProvLocal, hHash, sign, sign.length, hPubKey, "", 0);
            // Any nonzero result from the CSP counts as a valid signature.
            if(res != 0) {
            	retCode = true;
            }

        } catch (Exception e) {
            retCode = false;
         } finally {
            // The key and the hash are destroyed before the context that owns them is released.
            if(hPubKey.longValue() != 0L) {
                TumarCspFunctions.cpDestroyKey(hProvLocal, hPubKey);
            }
            if(hHash.longValue() != 0L) {
                TumarCspFunctions.cpDestroyHash(hProvLocal, hHash);
            }
            if(hProvLocal.longValue() != 0L) {
            	TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
            }
        }

		return retCode;
	}
}
