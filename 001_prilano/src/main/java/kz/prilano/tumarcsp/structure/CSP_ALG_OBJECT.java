/*
 * JNA layout of one key algorithm entry: four ints, 64-byte buffers for the OID and the name, then
 * two more ints, in FieldOrder order.
 */
package kz.prilano.tumarcsp.structure;

import com.sun.jna.Structure.FieldOrder;

/**
 * Элемент перечисления алгоритмов ключей (PP_ENUM_SIGN_KEY_ALG, PP_ENUM_EXCH_KEY_ALG).
 */
@FieldOrder({"code", "ai", "sec_bits", "pub_bits", "oid", "name", "obj_alg_type", "max_level"})
public class CSP_ALG_OBJECT extends TumarStructure {
    public int code;
    public int ai;
    public int sec_bits;
    public int pub_bits;
    public byte[] oid = new byte[64];
    public byte[] name = new byte[64];
    public int obj_alg_type;
    public int max_level;
}
