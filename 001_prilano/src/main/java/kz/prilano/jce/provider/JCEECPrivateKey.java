package kz.prilano.jce.provider;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

import kz.prilano.tumarcsp.CSPUtil;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс описывает закрытый ключ, используемый в алгоритме ГОСТ 34.310
 *
 *
 */
public class JCEECPrivateKey implements ECPrivateKey {
	/**
	 * The key wraps CSP handles rather than key material. A value of 0 in hKey or hProv means
	 * there is no handle.
	 */
	private String algorithm;
	private String profile = "";
	private Number hKey = 0;
	private Number hProv = 0;

	private CSPUtil cspUtil=new CSPUtil();

	/**
	 * @param prof  Имя профиля.
	 * @param prov  Дескриптор провайдера.
	 * @param key   Дескриптор ключа.
	 * @param algorithm Имя алгоритма ключа.
	 */
	public JCEECPrivateKey(	String prof,Number prov, Number key, String algorithm) {
		// The key takes over both handles, and close releases the provider context. That context
		// must not be released elsewhere while this key is in use.
		this.profile = prof;
		this.hKey = key;
		this.hProv=prov;
		this.algorithm=algorithm;
	}
	/**
	 * @param prof  Имя профиля.
	 * @param prov  Дескриптор провайдера.
	 * @param key   Дескриптор ключа.
	 */
	public JCEECPrivateKey(String prof,Number prov, Number key) {
		this(prof,prov,key,"ECGAMMAKEY");
	}

	/**
	 * Releases the handles on garbage collection if close was not called. Since close zeroes them,
	 * a second call does nothing.
	 */
	@Override
	protected void finalize() throws Throwable {
		// При уничтожении ключа незамедлительно освобождаем дескрипторы
		this.close();
		super.finalize();
	}

	@Override
	public BigInteger getS() {
		// The private value never leaves the CSP; callers always get null.
		return null;
	}

	@Override
	public String getAlgorithm() {return algorithm;}


	/**
	 * Установка имени профиля.
	 * @param prof Имя профиля.
	 */
	public void setProfile(String prof) {
		this.profile = prof;
	}
	public String getProfile() {
		return profile;
	}

	/**
	 * Установка дескрипторов ключа и провайдера.
	 * @param prov  Дескриптор провайдера.
	 * @param key   Дескриптор ключа.
	 */
	public void setHandleKey(int prov,int key) {
		// The previous handles are not released here.
		this.hKey = key;
		this.hProv=prov;
	}
	public Number getHandleKey() {
		return hKey;
	}
	public Number getHandleProv() {
		return hProv;
	}

	/** Закрывает дескрипторы **/
	public void closeHandle(){
		// уничтожаем ключ и освобождаем контекст провайдера
		if(this.hKey.longValue() != 0) {
			// Unlike close(), errors propagate here. If this throws, both handles stay set and the
			// context is not released.
			TumarCspFunctions.cpDestroyKey(this.hProv, this.hKey);
		}
		this.hKey = 0;
		if(this.hProv.longValue() != 0) {
			TumarCspFunctions.cpReleaseContext(this.hProv, 0);
		}
		this.hProv = 0;
	}

	@Override
	public String getFormat() {
		// Returns the profile name, not an encoding format.
		return this.profile;
	}

	/**
	 * Кодированное представление закрытого ключа не предоставляется.
	 * @return Пустой массив байт.
	 */
	@Override
	public byte[] getEncoded() {
		return new byte[0];
	}

	/**
	 * Возвращает спецификацию домена по этому ключу.
	 * @return По умолчанию возвращает <b>null</b>.
	 */
	@Override
	public ECParameterSpec getParams() {
		return null;
	}
	public int getAlgType(){
		// After close both handles are 0, and those zeros are what gets queried.
		return cspUtil.getTypeKey(this.hProv,this.hKey);
	}


	@Override
	public String toString() {
		return "JCEECPrivateKey{" +
				"algorithm=" + algorithm +
				", profile=" + profile +
				", hKey=" + hKey +
				", hProv=" + hProv +
				'}';
	}
	public void close()
	{
		// Each step is guarded on its own, so a failing destroy still lets the context be
		// released. Zeroing the handles makes repeat calls no-ops.
		try{
			// уничтожаем ключ, ошибки игнорируются
			if(this.hKey.longValue() != 0) {
				TumarCspFunctions.cpDestroyKey(this.hProv, this.hKey);
			}
		}catch(Throwable t){}
		this.hKey = 0;
		try{
			if(this.hProv.longValue() != 0) {
				TumarCspFunctions.cpReleaseContext(this.hProv, 0);
			}
		}catch(Throwable t){}
		this.hProv = 0;
	}
}
