package kz.prilano.util;

/**
 * Проверка имени (DN), из которого строится GeneralName: символы, которые разбор имени
 * понимает как экранирование или кавычки, в имени недопустимы.
 */
public class DNVerifier {

    public static final char[] INCORRECT_CHARS_IN_GEN = {'"', '\\', ';', '<', '>'};

    public boolean isHaveIncorrectChar(String dn) {
        for (char c : INCORRECT_CHARS_IN_GEN) {
            if (dn.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }
}
