package kz.prilano.tumarcsp.structure;

import com.sun.jna.Pointer;
import com.sun.jna.Structure.FieldOrder;

/**
 * Двоичные данные, принадлежащие CSP: длина и указатель.
 */
@FieldOrder({"cbData", "pbData"})
public class CRYPT_BLOB extends TumarStructure {
    public int cbData;
    public Pointer pbData;

    /**
     * Копия данных или null, если их нет.
     */
    public byte[] getData() {
        return cbData > 0 && pbData != null ? pbData.getByteArray(0, cbData) : null;
    }
}
