/*
 * JNA layout of one key storage entry: a name and an alternate name, each in a 256-byte buffer.
 */
package kz.prilano.tumarcsp.structure;

import com.sun.jna.Structure.FieldOrder;

/**
 * Элемент перечисления хранилищ ключей (PP_ENUM_KEYSTORAGE).
 */
@FieldOrder({"name", "altName"})
public class KEYSTORAGE_INFO extends TumarStructure {
    public byte[] name = new byte[256];
    public byte[] altName = new byte[256];
}
