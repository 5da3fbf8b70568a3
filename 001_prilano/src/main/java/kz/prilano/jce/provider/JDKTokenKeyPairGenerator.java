package kz.prilano.jce.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import kz.prilano.crypto.pcsc.AppletToken;
import kz.prilano.crypto.pcsc.ResponceCard;
import kz.prilano.crypto.pcsc.android.CardException;
import kz.prilano.crypto.pcsc.jacarta.TokenGammaJaCarta;
import kz.prilano.crypto.pcsc.kztoken.TokenKzToken;
import kz.prilano.crypto.pcsc.safenet.TokenSafeNet;
import kz.prilano.jce.exception.JCEHardwareException;

/**
 * Генерирует пару ключей подписи на токене. Параметры задает TokenParameterSpec: считыватель (имя
 * или его часть), PIN и псевдоним нового ключа - тот, под которым его покажет KeyStore токена
 * (для KAZToken - идентификатор ключа, 1..127). Размер - 256 (ГОСТ 34.310, по умолчанию) или 512
 * бит (ГОСТ 34.10-2015). Закрытый ключ остается на токене; открытый ключ - значение, которое отдает
 * токен, с OID алгоритма этого размера.
 */
public abstract class JDKTokenKeyPairGenerator extends KeyPairGenerator {
	protected TokenParameterSpec params;
	protected int strength = 256;

	protected JDKTokenKeyPairGenerator(String algorithm) {
		super(algorithm);
	}

	public static class TokenParameterSpec implements AlgorithmParameterSpec {
		private final String reader;
		private final String pin;
		private final String alias;

		public TokenParameterSpec(String reader, String pin, String alias) {
			this.reader = reader;
			this.pin = pin;
			this.alias = alias;
		}
	}

	@Override
	public void initialize(int strength, SecureRandom random) {
		if (strength != 256 && strength != 512) {
			throw new InvalidParameterException("Unknown key size: " + strength);
		}
		this.strength = strength;
	}

	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		if (!(params instanceof TokenParameterSpec)) {
			throw new InvalidAlgorithmParameterException("TokenParameterSpec expected");
		}
		this.params = (TokenParameterSpec) params;
	}

	@Override
	public KeyPair generateKeyPair() {
		try {
			return generate();
		} catch (CardException e) {
			throw new JCEHardwareException("Key generation error " + e.getMessage());
		}
	}

	protected abstract KeyPair generate() throws CardException;

	/**
	 * Пара из ответа токена на генерацию (данные - открытый ключ) и закрытого ключа.
	 */
	protected KeyPair keyPair(ResponceCard responceCard, PrivateKey privateKey) {
		if (responceCard.getRetCode() != 0x9000) {
			throw new JCEHardwareException("Key generation error [" + responceCard.getRetCode() + "]");
		}
		ProviderAlgs alg = strength == 512 ? ProviderAlgs.EC_512_1024_GOST_34_10_2015_kz_A
				: ProviderAlgs.EC_256_512_GOST_34_310_2004_kz_A;
		return new KeyPair(new JCEECPublicKey(responceCard.getData(), alg.oid), privateKey);
	}

	/**
	 * После выбора апплета предъявляет PIN и генерирует на нем пару ключей.
	 */
	protected KeyPair appletKeyPair(AppletToken token, ResponceCard responceCard, PrivateKey privateKey) throws CardException {
		if (responceCard.getRetCode() == 0x9000) {
			responceCard = token.verifyPin(params.pin);
		}
		if (responceCard.getRetCode() == 0x9000) {
			responceCard = token.genKeyPair(params.alias, strength / 4);
		}
		return keyPair(responceCard, privateKey);
	}

	/**
	 * Апплет GAMMA на JaCarta.
	 */
	public static class JaCartaGenerator extends JDKTokenKeyPairGenerator {
		public JaCartaGenerator() {
			this("JaCarta");
		}

		protected JaCartaGenerator(String algorithm) {
			super(algorithm);
		}

		protected KeyPair generate() throws CardException {
			TokenGammaJaCarta token = new TokenGammaJaCarta(params.reader);
			return appletKeyPair(token, token.selectApplet(), new JCEJaCartaPrivateKey(token, params.alias, params.pin));
		}
	}

	/**
	 * eToken с тем же апплетом GAMMA, что и JaCarta: его ключи показывает KeyStore JACARTA.
	 */
	public static class eTokenGenerator extends JaCartaGenerator {
		public eTokenGenerator() {
			super("eToken");
		}
	}

	public static class SafeNetGenerator extends JDKTokenKeyPairGenerator {
		public SafeNetGenerator() {
			super("SafeNet");
		}

		protected KeyPair generate() throws CardException {
			TokenSafeNet token = new TokenSafeNet(params.reader);
			return appletKeyPair(token, token.selectAplet(), new JCESafeNetPrivateKey(token, params.alias, params.pin));
		}
	}

	/**
	 * Ключ подписи (тип 2 в TokenKzToken.genKeyPair), только 256 бит.
	 */
	public static class KAZTokenGenerator extends JDKTokenKeyPairGenerator {
		public KAZTokenGenerator() {
			super("KAZToken");
		}

		protected KeyPair generate() throws CardException {
			if (strength != 256) {
				throw new InvalidParameterException("Unknown key size: " + strength);
			}
			TokenKzToken token = new TokenKzToken(params.reader);
			byte id = (byte) Integer.parseInt(params.alias);
			ResponceCard responceCard = token.verifyPin((byte) 0x02, params.pin);
			if (responceCard.getRetCode() == 0x9000) {
				responceCard = token.genKeyPair(2, id);
			}
			return keyPair(responceCard, new JCEKAZTokenPrivateKey(token, id, params.pin));
		}
	}
}
