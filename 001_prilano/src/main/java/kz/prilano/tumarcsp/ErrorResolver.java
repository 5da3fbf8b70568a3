package kz.prilano.tumarcsp;

/**
 * Код последней ошибки CSP. Сам не бросает исключений: если код прочитать нельзя, он равен нулю.
 */
public class ErrorResolver {
    public int error;
    public String errorStr;

    public ErrorResolver(Number hProv) {
        try {
            byte[] code = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_LAST_ERROR, 0, 0);
            error = kz.prilano.core.UtilCM.byteToInt(code, 0, LibraryWrapper.SUN_CPU_ENDIAN_BIG);
        } catch (Throwable t) {
            error = 0;
        }
        errorStr = String.format("%08X", error);
    }

    public int getError() {
        return error;
    }
}
