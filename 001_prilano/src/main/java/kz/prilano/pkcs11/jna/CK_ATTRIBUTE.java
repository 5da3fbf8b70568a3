package kz.prilano.pkcs11.jna;

import java.nio.charset.StandardCharsets;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * CK_ATTRIBUTE: type, pValue, ulValueLen. Templates are made with
 * new CK_ATTRIBUTE.ByReference().toArray(n), so the entries lie in one block of native memory,
 * which Pkcs11JnaWrapper hands to the module. The value memory is kept by pValue.
 */
@Structure.FieldOrder({"type", "pValue", "ulValueLen"})
public class CK_ATTRIBUTE extends Structure {
	public NativeLong type;
	public Pointer pValue;
	public NativeLong ulValueLen;

	public static class ByReference extends CK_ATTRIBUTE implements Structure.ByReference {
	}

	/**
	 * An attribute to read: C_GetAttributeValue allocates pValue for the value.
	 */
	public void setAttr(long type) {
		this.type = new NativeLong(type);
		this.pValue = null;
		this.ulValueLen = new NativeLong(0);
	}

	public void setAttr(long type, byte[] value) {
		Memory memory = new Memory(value.length);
		memory.write(0, value, 0, value.length);
		this.type = new NativeLong(type);
		this.pValue = memory;
		this.ulValueLen = new NativeLong(value.length);
	}

	/**
	 * CK_ULONG value, e.g. an object class or a key type.
	 */
	public void setAttr(long type, long value) {
		Memory memory = new Memory(NativeLong.SIZE);
		memory.setNativeLong(0, new NativeLong(value));
		this.type = new NativeLong(type);
		this.pValue = memory;
		this.ulValueLen = new NativeLong(NativeLong.SIZE);
	}

	/**
	 * CK_BBOOL value: one byte.
	 */
	public void setAttr(long type, boolean value) {
		setAttr(type, new byte[]{(byte) (value ? 1 : 0)});
	}

	/**
	 * The string is stored in UTF-8 without a terminating zero.
	 */
	public void setAttr(long type, String value) {
		setAttr(type, value, false);
	}

	/**
	 * nullTerminate adds a zero byte to the value, as some modules store labels that way.
	 */
	public void setAttr(long type, String value, boolean nullTerminate) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		if (nullTerminate) {
			byte[] terminated = new byte[bytes.length + 1];
			System.arraycopy(bytes, 0, terminated, 0, bytes.length);
			bytes = terminated;
		}
		setAttr(type, bytes);
	}

	/**
	 * Null while the value was not read.
	 */
	public byte[] getByteArray() {
		if (pValue == null)
			return null;
		return pValue.getByteArray(0, ulValueLen.intValue());
	}

	/**
	 * The value as a CK_ULONG.
	 */
	public long getInt() {
		return pValue.getNativeLong(0).longValue();
	}
}
