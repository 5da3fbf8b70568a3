package kz.prilano.tumarcsp;

/**
 * Профиль задается именем, зарегистрированным в CSP; URL контейнера содержит "://".
 */
public class ProfileParams {

    public static boolean isProfile(String name) {
        return name != null && !name.contains("://");
    }

    /**
     * @param trim убрать пробелы по краям
     */
    public static String getProfileName(String name, boolean trim) {
        return name == null || !trim ? name : name.trim();
    }
}
