package kz.prilano.core.convertors;

/**
 * Переносит казахские буквы, которых нет в windows-1251, через эту кодировку: каждая заменяется
 * буквой windows-1251, которой нет ни в казахском, ни в русском алфавите, и обратно.
 */
public class CharacterEncodingConvertor {
    public static final String kazChars = "ӘәҒғҚқҢңӨөҰұҮүҺһ";
    public static final String rusChars = "ЉљЃѓЌќЊњЂђЏџЎўЋћ";

    /**
     * Заменяет каждый символ из from символом из to на той же позиции.
     */
    public String convert(String text, String from, String to) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            int index = from.indexOf(text.charAt(i));
            result.append(index < 0 ? text.charAt(i) : to.charAt(index));
        }
        return result.toString();
    }
}
