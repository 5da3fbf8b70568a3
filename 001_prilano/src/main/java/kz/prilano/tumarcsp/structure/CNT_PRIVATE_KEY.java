/*
 * JNA layout of one private key entry: fixed byte buffers for creation time and OID, three blobs
 * that the CSP owns, then three int fields, all in FieldOrder sequence.
 */
package kz.prilano.tumarcsp.structure;

import com.sun.jna.Structure.FieldOrder;

/**
 * Элемент перечисления закрытых ключей контейнера (PP_ENUM_CNT_PRIV_KEYS). Время создания - строка
 * "yyyyMMddHHmmss" (UTC).
 */
@FieldOrder({"createTime", "szOID", "serialNum", "publicKey", "certificate", "state", "exp", "algID"})
public class CNT_PRIVATE_KEY extends TumarStructure {
    public byte[] createTime = new byte[32];
    public byte[] szOID = new byte[64];
    public CRYPT_BLOB serialNum = new CRYPT_BLOB();
    public CRYPT_BLOB publicKey = new CRYPT_BLOB();
    public CRYPT_BLOB certificate = new CRYPT_BLOB();
    public int state;
    public int exp;
    public int algID;
}
