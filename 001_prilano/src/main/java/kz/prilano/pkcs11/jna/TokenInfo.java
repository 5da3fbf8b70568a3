/*
 * Java view of CK_TOKEN_INFO that C_GetTokenInfo fills in place; the field order and the fixed
 * byte array sizes must match the native struct, because JNA reads each field at an offset
 * computed from the ones before it.
 */
package kz.prilano.pkcs11.jna;

import java.nio.charset.StandardCharsets;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

/**
 * CK_TOKEN_INFO, filled by C_GetTokenInfo.
 */
@Structure.FieldOrder({"label", "manufacturerID", "model", "serialNumber", "flags", "ulMaxSessionCount",
		"ulSessionCount", "ulMaxRwSessionCount", "ulRwSessionCount", "ulMaxPinLen", "ulMinPinLen",
		"ulTotalPublicMemory", "ulFreePublicMemory", "ulTotalPrivateMemory", "ulFreePrivateMemory",
		"hardwareVersion", "firmwareVersion", "utcTime"})
public class TokenInfo extends Structure {
	public byte[] label = new byte[32];
	public byte[] manufacturerID = new byte[32];
	public byte[] model = new byte[16];
	public byte[] serialNumber = new byte[16];
	// CK_ULONG fields are NativeLong, so their width, and with it every later offset, follows the
	// platform's C long.
	public NativeLong flags;
	public NativeLong ulMaxSessionCount;
	public NativeLong ulSessionCount;
	public NativeLong ulMaxRwSessionCount;
	public NativeLong ulRwSessionCount;
	public NativeLong ulMaxPinLen;
	public NativeLong ulMinPinLen;
	public NativeLong ulTotalPublicMemory;
	public NativeLong ulFreePublicMemory;
	public NativeLong ulTotalPrivateMemory;
	public NativeLong ulFreePrivateMemory;
	public byte[] hardwareVersion = new byte[2];
	public byte[] firmwareVersion = new byte[2];
	public byte[] utcTime = new byte[16];

	/**
	 * The label as the token holds it: 32 bytes padded with blanks.
	 */
	public String getLabel() {
		// All 32 bytes are decoded, so the trailing blanks stay in the result; comparing it with a
		// shorter label such as getTokenLabel() needs a trim first.
		return new String(label, StandardCharsets.UTF_8);
	}
}
