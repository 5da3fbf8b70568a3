package kz.prilano.cmp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * Вспомогательный класс формирующий тело сообщений для:
 * 	Add User,
 * 	Mod User,
 * 	Get User информация,
 * 	Del User.
 * 
 *
 */
public class UserSecretInfo {
	
	/**
	 * Request type codes passed to createAsn by the four public builders.
	 */
	public static final int ADD=0;
	public static final int MOD=1;
	public static final int GET=2;
	public static final int DEL=3;
	
	
	/**
	 * Функция формирования тела сообщения для запроса
	 * на добавления пользователя
	 * 
	 * @param params - параметры добавление пользователя
	 * 
	 * -------------------------------------------------------------------------------------------
	 * ключ              описание                            обяз.     тип
	 * -------------------------------------------------------------------------------------------
	 * uid              пользователь                         Нет       String
	 * commonName       общее название                       Да        String
	 * organizationalUnit  название подразделения            Нет       String
	 * organization     название организации                  Нет       String
	 * country          название страна                      Нет       String
	 * state            название область                     Нет       String
	 * city             название город                       Нет       String
	 * mail             электронный почты                    Нет       String
	 * userPassword     пароль                               Да        String
	 * userState        допускается выпуск сертификата       Нет       Boolean
	 * displayName      за что сертификат (описание)         Нет       String
	 * -------------------------------------------------------------------------------------------
	 */
	public byte[] createAddBody(Map params) throws UnsupportedEncodingException{
		
		
		
		// Whitespace-only values are skipped, but non-blank values are appended untrimmed and
		// unescaped.
		StringBuilder dn = new StringBuilder();
		
		
		String mail = (String)params.get("mail");
		if ( mail != null && mail.trim().length() > 0 )
			dn.append("E=").append(mail).append(";");
		
		String commonName = (String)params.get("commonName");
		// commonName is the only DN part that is required; a blank value throws
		// NullPointerException.
		if ( commonName != null && commonName.trim().length() != 0 )
			dn.append("CN=").append(commonName).append(";");
		else
			throw new NullPointerException("commonName is required");
		
		String organizationalUnit = (String)params.get("organizationalUnit");
		if ( organizationalUnit != null && organizationalUnit.trim().length() > 0 )
			dn.append("OU=").append(organizationalUnit).append(";");
		
		String organization = (String)params.get("organization");
		if ( organization != null && organization.trim().length() > 0 )
			dn.append("O=").append(organization).append(";");
		
		String city  = (String)params.get("city");
		if ( city != null && city.trim().length() > 0 )
			dn.append("L=").append(city).append(";");
		
		String state = (String)params.get("state");
		if ( state != null && state.trim().length() > 0 )
			dn.append("ST=").append(state).append(";");
		
		String country = (String)params.get("country");
		if ( country != null && country.trim().length() > 0 )
			dn.append("C=").append(country).append(";");
		
		params.put("userName", dn.toString());
		
		String userPassword = (String)params.get("userPassword");
		// This runs after userName is stored, so a missing password throws with params already
		// changed. Blank or whitespace-only values count as missing and throw
		// NullPointerException.
		if ( userPassword != null && userPassword.trim().length() != 0 )
			;
		else
			throw new NullPointerException("parameter userPassword is required");
		
		
		return 	createAsn(params,ADD);
	}
	
	/**
	 * Функция формирования тела сообщения для запроса
	 * на изменения данных пользователя
	 * 
	 * @param params - параметры изменения данные пользователя
	 * 
	 * -------------------------------------------------------------------------------------------
	 * ключ              описание                            обяз.     тип
	 * -------------------------------------------------------------------------------------------
	 * uid              пользователь                         Нет       String
	 * userName         имя пользователя                     Да        String
	 * userState        допускается выпуск сертификата       Нет       Boolean
	 * displayName      за что сертификат (описание)         Нет       String
	 * -------------------------------------------------------------------------------------------
	 */
	public byte[] createModBody(Map params) throws UnsupportedEncodingException{
		return 	createAsn(params,MOD);
	}
	
	/**
	 * Функция формирования тела сообщения для запроса
	 * на получения информации о пользователи
	 * 
	 * @param params - параметры получения информации о пользователе
	 * 
	 * -------------------------------------------------------------------------------------------
	 * ключ              описание                            обяз.     тип
	 * -------------------------------------------------------------------------------------------
	 * uid              пользователь                         Нет       String
	 * userName         имя пользователя                     Да        String
	 * -------------------------------------------------------------------------------------------
	 */
	public byte[] createGetBody(Map params) throws UnsupportedEncodingException{
		return 	createAsn(params,GET);
	}
	
	/**
	 * Функция формирования тела сообщения для запроса
	 * на удаление пользователя
	 * 
	 * @param params - параметры удаления пользователя
	 * 
	 * -------------------------------------------------------------------------------------------
	 * ключ              описание                            обяз.     тип
	 * -------------------------------------------------------------------------------------------
	 * uid              пользователь                         Нет       String
	 * userName         имя пользователя                     Да        String
	 * -------------------------------------------------------------------------------------------
	 */
	public byte[] createDelBody(Map params) throws UnsupportedEncodingException{
		return 	createAsn(params,DEL);
	}
	
	private byte[] createAsn(Map params,int type) throws UnsupportedEncodingException{
		
		ASN1EncodableVector rootVector = new ASN1EncodableVector();
		
		// The uid is always the first, untagged element; a missing or blank uid becomes an empty
		// octet string. parseBody finds it by type, not by position.
		String uid = (String)params.get("uid");
		if ( uid != null && uid.trim().length() > 0 )
			rootVector.add(new DEROctetString (uid.getBytes()) );
		else
			rootVector.add(new DEROctetString( "".getBytes() ) );
		
		
		String userName = (String)params.get("userName");
		// userName is required for every request type; it is blank-checked here rather than in the
		// public methods.
		if ( userName != null && userName.trim().length() != 0 )
			;
		else
			throw new NullPointerException("parameter userName is required");
		
		// Fields are implicitly tagged (1 userName, 2 password, 4 userState, 5 displayName, 6
		// trustName) and added in ascending tag order. The userName bytes are cp1251 while uid,
		// password and trustName use the platform default charset.
		rootVector.add(new DERTaggedObject(false, 1, new DEROctetString( userName.getBytes("cp1251") ) ) );
		
		String userPassword = (String)params.get("userPassword");
		if ( userPassword != null && userPassword.trim().length() > 0 )
			rootVector.add(new DERTaggedObject(false, 2, new DEROctetString( userPassword.getBytes() ) ) );
		
		// A non-Boolean value under "userState" throws ClassCastException. Boolean.FALSE is still
		// encoded, unlike blank strings.
		Boolean userState = (Boolean)params.get("userState");
		if ( userState != null )
			rootVector.add(new DERTaggedObject(false, 4, new DERBoolean( userState ) ) );
		
		String displayName = (String)params.get("displayName");
		if ( displayName != null && displayName.trim().length() > 0 )
			rootVector.add(new DERTaggedObject(false, 5, new DEROctetString( displayName.getBytes("cp1251") ) ) );
		
		String trustName = (String)params.get("trustName");
		if ( trustName != null && trustName.trim().length() > 0 )
			rootVector.add(new DERTaggedObject(false, 6, new DEROctetString( trustName.getBytes() ) ) );
		
		return new DERSequence(rootVector).getDEREncoded();
	}
	
	public Map parseBody(byte[] body) throws IOException{
		
		
		ASN1InputStream in = null;
		try{
			
			in =  new ASN1InputStream(body);
			// The body must decode to a DERSequence, or a ClassCastException is thrown.
			DERSequence asnBody = (DERSequence)in.readObject();
			@SuppressWarnings("unchecked")
			Enumeration<Object> data = asnBody.getObjects();
			Map resultMap = new HashMap();
			
			while(data.hasMoreElements())
			{
				Object element = data.nextElement();
				
				// Every untagged octet string is read as "uid", and a later one replaces an
				// earlier one.
				if ( element instanceof DEROctetString )
				{
					DEROctetString uid = (DEROctetString)element;
					// Decoded with the platform default charset, matching how createAsn encodes
					// uid.
					resultMap.put("uid", new String(uid.getOctets()));
				}
				else if ( element instanceof DERTaggedObject )
				{
					DERTaggedObject taggedObject = (DERTaggedObject)element;
					
					// Tag numbers other than 1, 2, 4, 5 and 6 are ignored, so unknown fields are
					// dropped from the result.
					if ( taggedObject.getTagNo() == 1 ){
						DEROctetString userName = (DEROctetString)DEROctetString.getInstance(taggedObject);
						resultMap.put("userName", new String(userName.getOctets(), "cp1251"));
					}else if ( taggedObject.getTagNo() == 2 ){
						DEROctetString userPassword = (DEROctetString)DEROctetString.getInstance(taggedObject);
						resultMap.put("userPassword", new String(userPassword.getOctets()));
					}else if ( taggedObject.getTagNo() == 4 ){
						DERBoolean userState = DERBoolean.getInstance(taggedObject);
						resultMap.put("userState", userState.isTrue());
					}else if ( taggedObject.getTagNo() == 5 ){
						DEROctetString displayName = (DEROctetString)DEROctetString.getInstance(taggedObject);
						resultMap.put("displayName", new String(displayName.getOctets(), "cp1251"));
					}else if ( taggedObject.getTagNo() == 6 ){
						DERUTF8String trustName = DERUTF8String.getInstance(taggedObject);
						resultMap.put("trustName", trustName.getString());
					}
				}
				
				
				
			}
			
			
			return resultMap;
			
		}finally{
			// A failure on close is only printed, so an already parsed map is still returned.
			if ( in != null )
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		
	}
	
	
}
