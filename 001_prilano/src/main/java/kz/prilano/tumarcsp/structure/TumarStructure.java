package kz.prilano.tumarcsp.structure;

import com.sun.jna.Structure;

/**
 * Общий предок структур CSP: размер структуры передается в CPGetProvParam.
 */
public abstract class TumarStructure extends Structure {

    public int getSize() {
        return size();
    }

    /**
     * Копирует данные в поле фиксированного размера, остаток поля заполняется нулями.
     */
    static void copyTo(byte[] field, byte[] data) {
        java.util.Arrays.fill(field, (byte) 0);
        if (data != null) {
            System.arraycopy(data, 0, field, 0, Math.min(data.length, field.length - 1));
        }
    }

    static void copyTo(byte[] field, String data) {
        copyTo(field, data == null ? null : data.getBytes());
    }
}
