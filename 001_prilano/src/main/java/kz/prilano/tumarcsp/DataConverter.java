package kz.prilano.tumarcsp;

import java.util.Arrays;

public class DataConverter {

    /**
     * Строковые и двоичные параметры передаются в CSP без длины, поэтому к ним добавляется ноль.
     */
    public static byte[] getNullTerminatedArray(byte[] data) {
        return data == null ? null : Arrays.copyOf(data, data.length + 1);
    }

    /**
     * Число байт от offset до первого нуля.
     */
    public static int getSizeWithoutNulls(byte[] data, int offset) {
        int size = 0;
        while (offset + size < data.length && data[offset + size] != 0) {
            size++;
        }
        return size;
    }

    public static byte[] stringToByteArray(String data) {
        return data == null ? new byte[0] : data.getBytes();
    }
}
