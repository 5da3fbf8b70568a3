package kz.prilano.tumarcsp;

import java.applet.Applet;
import java.security.Security;
import java.text.SimpleDateFormat;

import kz.prilano.jce.provider.GammaTechProvider;

/**
 * Общая часть апплетов: текст последней ошибки, подключение провайдера GAMMA, разделители
 * строк результата и форматы дат, в которых страница передает и получает даты.
 */
public class CommonApplet extends Applet {

    /**
     * Разделители в строках результата. Ни один не является символом Base64;
     * IN_COLUMN_SEPARATOR передается в split, поэтому он не должен быть символом регулярного
     * выражения.
     */
    public static final String COLUMN_SEPARATOR = "|";
    public static final String ROW_SEPARATOR = "\n";
    public static final String IN_COLUMN_SEPARATOR = "~";

    /**
     * Причина неудачи последнего вызова; пустая строка, если вызов прошел успешно.
     */
    public String lastError = "";

    protected SimpleDateFormat sdfShort = new SimpleDateFormat("dd.MM.yyyy");
    protected SimpleDateFormat sdfFull = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /**
     * Подключает провайдер GAMMA, если он еще не подключен.
     */
    protected void checkProvider() {
        if (Security.getProvider(GammaTechProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new GammaTechProvider());
        }
    }
}
