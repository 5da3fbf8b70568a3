/*
 * Java view of CK_SLOT_INFO that C_GetSlotInfo fills in place; the field order and the fixed array
 * sizes fix the native layout, so changing either misreads every later field.
 */
package kz.prilano.pkcs11.jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

/**
 * CK_SLOT_INFO, filled by C_GetSlotInfo.
 */
@Structure.FieldOrder({"slotDescription", "manufacturerID", "flags", "hardwareVersion", "firmwareVersion"})
public class SlotInfo extends Structure {
	public byte[] slotDescription = new byte[64];
	public byte[] manufacturerID = new byte[32];
	public NativeLong flags;
	public byte[] hardwareVersion = new byte[2];
	public byte[] firmwareVersion = new byte[2];

	public boolean isTokenPresent() {
		// Tests the CKF_TOKEN_PRESENT bit of the flags the module wrote.
		return (flags.longValue() & Pkcs11Constants.CKF_TOKEN_PRESENT) != 0;
	}
}
