/*
 * Builds a reverse table, once at class load, by reflection from each long CKR_ field's value to
 * its name; getMessage returns null for unknown codes.
 */
package kz.prilano.pkcs11.jna;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Maps the CKR_ error codes declared in Pkcs11Constants to their names.
 */
public class Pkcs11CkrErrorInfo {
	private static final HashMap<Long, String> codes = init();

	private static HashMap<Long, String> init() {
		HashMap<Long, String> codes = new HashMap<>();

		try {
			Field[] fields = Pkcs11Constants.class.getDeclaredFields();

			for (Field field : fields) {
				if (field.getType().equals(long.class) && field.getName().startsWith("CKR_")) {
					// If two constants share a value, the later one in reflection order replaces
					// the earlier.
					codes.put(field.getLong(null), field.getName());
				}
			}
		} catch (IllegalAccessException e) {
		}

		return codes;
	}

	public static String getMessage(long code) {
		return codes.get(code);
	}

	public static void main(String[] args) {
		System.out.println(getMessage(10L));
	}
}
