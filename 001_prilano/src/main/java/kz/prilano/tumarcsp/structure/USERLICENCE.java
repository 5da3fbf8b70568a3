/*
 * JNA layout of one licence entry: five fixed byte buffers for user, name, creation, expiry and
 * level, in FieldOrder sequence.
 */
package kz.prilano.tumarcsp.structure;

import com.sun.jna.Structure.FieldOrder;

/**
 * Элемент перечисления лицензий (PP_ENUM_LICENSES).
 */
@FieldOrder({"User", "Name", "Created", "Expires", "Level"})
public class USERLICENCE extends TumarStructure {
    public byte[] User = new byte[128];
    public byte[] Name = new byte[128];
    public byte[] Created = new byte[32];
    public byte[] Expires = new byte[32];
    public byte[] Level = new byte[32];
}
