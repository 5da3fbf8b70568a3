package kz.prilano.tumarcsp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Преобразования данных, которыми обмениваются с CSP: целые числа в порядке байт платформы и
 * строки, завершенные нулем.
 */
public class StructUtil {

    public static int byteToInt(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).getInt();
    }

    public static byte[] intToByte(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(value).array();
    }

    public static String getString(byte[] data) {
        return new String(getByteArray(data));
    }

    public static byte[] getByteArray(String data) {
        return data.getBytes();
    }

    /**
     * Данные поля структуры до первого нуля.
     */
    public static byte[] getByteArray(byte[] data) {
        int end = 0;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return Arrays.copyOf(data, end);
    }
}
