package kz.prilano.jce.provider;

import java.security.PrivateKey;

/**
 * Закрытый ключ в модуле PKCS#11 (HSM): дескриптор ключа и сессии, в которой он открыт.
 * Значение ключа модуль не выдаёт.
 */
public class JCEHsmPkcs11PrivateKey implements PrivateKey {
	private static final long serialVersionUID = 1L;

	private final String algorithm;
	private final long session;
	private final long privateKey;
	private final long mechanismId;
	private final int publicKeyLen;
	private final Object syncObject;

	/**
	 * @param algorithm    Имя алгоритма ключа.
	 * @param session      Дескриптор сессии PKCS#11.
	 * @param privateKey   Дескриптор закрытого ключа.
	 * @param mechanismId  Механизм подписи (CKM_).
	 * @param publicKeyLen Длина подписи в байтах.
	 * @param syncObject   Объект, на котором подпись выполняется по очереди, когда сессию делят
	 *                     несколько ключей; null, если сессия принадлежит только этому ключу.
	 */
	public JCEHsmPkcs11PrivateKey(String algorithm, long session, long privateKey, long mechanismId, int publicKeyLen, Object syncObject) {
		this.algorithm = algorithm;
		this.session = session;
		this.privateKey = privateKey;
		this.mechanismId = mechanismId;
		this.publicKeyLen = publicKeyLen;
		this.syncObject = syncObject;
	}

	public boolean isSynchronized() {
		return syncObject != null;
	}

	public Object getSyncObject() {
		return syncObject;
	}

	public long getSession() {
		return session;
	}

	public long getPrivateKey() {
		return privateKey;
	}

	public long getMechanismId() {
		return mechanismId;
	}

	public int getPublicKeyLen() {
		return publicKeyLen;
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * Кодированное представление закрытого ключа не предоставляется.
	 */
	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
