package kz.prilano.core.utils;

import java.nio.ByteOrder;

/**
 * Порядок байтов текста UTF-16.
 */
public class EndiannessUtils {

    /**
     * Порядок байтов по метке BOM в начале текста.
     *
     * @throws IllegalArgumentException если метки нет
     */
    public ByteOrder getEndianness(byte[] text) {
        if (text != null && text.length >= 2) {
            if (text[0] == (byte) 0xFE && text[1] == (byte) 0xFF)
                return ByteOrder.BIG_ENDIAN;
            if (text[0] == (byte) 0xFF && text[1] == (byte) 0xFE)
                return ByteOrder.LITTLE_ENDIAN;
        }
        throw new IllegalArgumentException("No UTF-16 byte order mark");
    }

    /**
     * Меняет местами байты каждой пары (UTF-16BE в UTF-16LE и обратно).
     */
    public byte[] changeEndianness(byte[] text) {
        byte[] result = new byte[text.length];
        for (int i = 0; i + 1 < text.length; i += 2) {
            result[i] = text[i + 1];
            result[i + 1] = text[i];
        }
        return result;
    }
}
