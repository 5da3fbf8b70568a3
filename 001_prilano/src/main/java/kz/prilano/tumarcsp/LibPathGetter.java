package kz.prilano.tumarcsp;

/**
 * Путь к native библиотеке криптопровайдера.
 */
public class LibPathGetter {

    /**
     * Без пути возвращается имя библиотеки, и JNA ищет ее сама (в том числе в jna.library.path).
     */
    public static String getLibPath(String path) {
        return path == null ? LibraryWrapper.LIBRARY_NAME : path;
    }
}
