package kz.prilano.core.file;

import java.io.File;
import java.io.IOException;

public class FileHelper {

    /**
     * Создает файл (и недостающие папки), если его нет.
     *
     * @return true, если файл существует
     */
    public Boolean createFile(String path) {
        File file = new File(path);
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        } catch (IOException e) {
            return false;
        }
        return file.isFile();
    }

    /**
     * Папка ключей по умолчанию в домашней папке пользователя.
     */
    public String getDefaultKeysPath() {
        File dir = new File(System.getProperty("user.home"), ".prilano" + File.separator + "keys");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
