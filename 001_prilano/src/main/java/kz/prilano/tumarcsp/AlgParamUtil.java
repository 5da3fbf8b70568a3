/*
 * Builds lookup tables of the provider's key algorithms when the object is constructed. setKey
 * asks the provider, one attribute at a time through getAttribute, for every signing algorithm and
 * then every exchange algorithm. It stores each algorithm's id, key sizes, name and code under its
 * OID or id. getOID and getAlgId search those tables by value, and getAlgCode reads id to code.
 * isAlgCode and isAlgId check fixed static lists instead, so they do not depend on what the
 * provider reported, and nothing is refreshed after construction.
 */
package kz.prilano.tumarcsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import kz.prilano.asn1.cryptopro.KZObjectIndentifiers;
import kz.prilano.core.UtilCM;

public class AlgParamUtil {
	
	/**
	 * Maps the OID string to the algorithm id and is filled by setKey; it is public and mutable,
	 * so any caller can change what getOID finds.
	 */
	public Hashtable<String, Integer> algKey = new Hashtable<String, Integer>();
	public Hashtable<String, Integer> keySizeSecBits = new Hashtable<String, Integer>();
	public Hashtable<String, Integer> keySizePubBits = new Hashtable<String, Integer>();
	public Hashtable<String, String> algKeyName = new Hashtable<String, String>();
	/**
	 * Maps algorithm id to algorithm code; getAlgCode reads it forward and getAlgId searches it by
	 * value.
	 */
	private Hashtable<Integer, Integer> algIdAlgCode = new Hashtable<Integer, Integer>();
	/**
	 * setKey sets this to true when any reported OID contains the KZ_id arc; it is never reset to
	 * false.
	 */
	private Boolean isCspContainsKzOids = false;

	/**
	 * These codes are what isAlgCode and getAlgId accept; the list is only searched with contains
	 * and is never paired by index with the identifier list.
	 */
	private static final Integer[] ALL_ALGORITHM_CODES = 
		{ 3, 4, 7, 8, 15, 16, 17, 21, 21, 22, 22, 23, 23, 27, 28, 30,
		  41, 42, 43, 44, 45, 10, 12, 13, 24, 25, 33, 31, 32, 51, 52, 53, 54, 55 };

	private static final Integer[] ALL_ALGORITHM_IDENTIFIERS =  
		{ 43570, 43571, 43574, 43553, 43582, 43583, 43593, 43578,
		  10810, 43584, 10816, 43585, 10817, 43579, 43580, 43581, 42064, 42065, 42066, 42067, 42068, 41026, 41028,
		  41035, 41029, 41030, 41033, 41031, 41032, 41040, 41041, 41042, 41043, 41044 };

	private static final List<Integer> ALL_ALGORITHM_CODES_LIST = Arrays.asList(ALL_ALGORITHM_CODES);
	private static final List<Integer> ALL_ALGORITHM_IDENTIFIERS_LIST = Arrays.asList(ALL_ALGORITHM_IDENTIFIERS);
	
	/**
	 * Each instance queries the provider again through setKey, so the tables are not shared
	 * between instances.
	 */
	public AlgParamUtil () {
		setKey ();
	}
	
	@Deprecated
	public int getSize(byte []data, int offset) {
		return DataConverter.getSizeWithoutNulls(data, offset);
	}
	
	/**
	 * Scans algKey linearly by value and returns the first matching OID in Hashtable order, or an
	 * empty string when no OID has this id.
	 */
	public String getOID (int algId) {
		String oid = "";
		for (Map.Entry<String, Integer> entry : algKey.entrySet()) {
			if (entry.getValue().equals(algId)) {
				oid = entry.getKey();
				break;
			}
		}
		return oid;
	}
	
	public Integer getAlgCode(int algId) {
		for (Map.Entry<Integer,Integer> entry : algIdAlgCode.entrySet()) {
			if (entry.getKey().equals(algId)) return entry.getValue();
		}
		throw new RuntimeException ("AlgId not found");
	}
	
	/**
	 * Opens its own verify-only context, so each of the twelve calls in setKey acquires and
	 * releases one. The provider returns one entry per call, the loop stops at the first null, and
	 * an empty list comes back when the very first call returns null.
	 */
	public List<byte[]> getAttribute(int field, int param) {

		Number hProvLocal = 0;
		try {
			hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT);
			List<byte[]> ret = new ArrayList<byte[]>();
			byte []data = null;
			int dwFlags = LibraryWrapper.CRYPT_FIRST;
			// first call uses the "first entry" flag, subsequent calls continue the enumeration
			do {
				data = TumarCspFunctions.cpGetProvParamByte(hProvLocal, param, dwFlags, field);
				if (data != null) {
					// After the first hit the flag drops to 0 so the provider continues the
					// enumeration instead of restarting it.
					dwFlags = 0;
					ret.add(data);
				}
			} while(data != null);
			return ret;
		} finally {
			// hProvLocal stays 0 when cpAcquireContext throws, so only a real handle is released.
			if (hProvLocal.longValue() != 0) {
				TumarCspFunctions.cpReleaseContext(hProvLocal, 0);
			}
		}
	}	

	public void setKey() {

		List<byte[]> algCode = getAttribute(LibraryWrapper.KEY_ALG_CODE, LibraryWrapper.PP_ENUM_SIGN_KEY_ALG);
		List<byte[]> algID = getAttribute(LibraryWrapper.KEY_ALG_ID, LibraryWrapper.PP_ENUM_SIGN_KEY_ALG);
		List<byte[]> secBits = getAttribute(LibraryWrapper.KEY_ALG_SEC_BITS, LibraryWrapper.PP_ENUM_SIGN_KEY_ALG);
		List<byte[]> pubBits = getAttribute(LibraryWrapper.KEY_ALG_PUB_BITS, LibraryWrapper.PP_ENUM_SIGN_KEY_ALG);
		List<byte[]> oid = getAttribute(LibraryWrapper.KEY_ALG_OID, LibraryWrapper.PP_ENUM_SIGN_KEY_ALG);
		List<byte[]> name = getAttribute(LibraryWrapper.KEY_ALG_NAME, LibraryWrapper.PP_ENUM_SIGN_KEY_ALG);

		List<byte[]> algCodeEX = getAttribute(LibraryWrapper.KEY_ALG_CODE, LibraryWrapper.PP_ENUM_EXCH_KEY_ALG);
		List<byte[]> algIDEX = getAttribute(LibraryWrapper.KEY_ALG_ID, LibraryWrapper.PP_ENUM_EXCH_KEY_ALG);
		List<byte[]> secBitsEx = getAttribute(LibraryWrapper.KEY_ALG_SEC_BITS, LibraryWrapper.PP_ENUM_EXCH_KEY_ALG);
		List<byte[]> pubBitsEx = getAttribute(LibraryWrapper.KEY_ALG_PUB_BITS, LibraryWrapper.PP_ENUM_EXCH_KEY_ALG);
		List<byte[]> oidEX = getAttribute(LibraryWrapper.KEY_ALG_OID, LibraryWrapper.PP_ENUM_EXCH_KEY_ALG);
		List<byte[]> nameEX = getAttribute(LibraryWrapper.KEY_ALG_NAME, LibraryWrapper.PP_ENUM_EXCH_KEY_ALG);

		// Index i must name the same algorithm in every list, because each list comes from a
		// separate enumeration; if any list is shorter than oid, get(i) throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < oid.size(); i++) {
			String oidString = new String(oid.get(i));
			if(oidString.contains(KZObjectIndentifiers.KZ_id.getId())) isCspContainsKzOids = true;
			// Each byte array is read as an int from offset 0 with the SUN_CPU_ENDIAN_BIG flag.
			algKey.put(oidString, UtilCM.byteToInt(algID.get(i), 0, LibraryWrapper.SUN_CPU_ENDIAN_BIG));
			keySizeSecBits.put(oidString, UtilCM.byteToInt(secBits.get(i), 0, LibraryWrapper.SUN_CPU_ENDIAN_BIG));
			keySizePubBits.put(oidString, UtilCM.byteToInt(pubBits.get(i), 0, LibraryWrapper.SUN_CPU_ENDIAN_BIG));
			algKeyName.put(new String(name.get(i)), oidString);
			algIdAlgCode.put(UtilCM.byteToInt(algID.get(i), 0, LibraryWrapper.SUN_CPU_ENDIAN_BIG), UtilCM.byteToInt(algCode.get(i), 0, LibraryWrapper.SUN_CPU_ENDIAN_BIG));
		}
		// Runs after the PP_ENUM_SIGN_KEY_ALG enumeration, so an entry here with the same OID, name or alg id
		// overwrites the earlier one.
		for (int i = 0; i < oidEX.size(); i++) {
			String oidEXString = new String(oidEX.get(i)); 
			if(oidEXString.contains(KZObjectIndentifiers.KZ_id.getId())) isCspContainsKzOids = true;
			algKey.put(oidEXString, UtilCM.byteToInt(algIDEX.get(i), 0, LibraryWrapper.SUN_CPU_ENDIAN_BIG));
			keySizeSecBits.put(oidEXString, UtilCM.byteToInt(secBitsEx.get(i), 0, LibraryWrapper.SUN_CPU_ENDIAN_BIG));
			keySizePubBits.put(oidEXString, UtilCM.byteToInt(pubBitsEx.get(i), 0, LibraryWrapper.SUN_CPU_ENDIAN_BIG));
			algKeyName.put(new String(nameEX.get(i)), oidEXString);
			algIdAlgCode.put(UtilCM.byteToInt(algIDEX.get(i), 0, LibraryWrapper.SUN_CPU_ENDIAN_BIG), UtilCM.byteToInt(algCodeEX.get(i), 0, LibraryWrapper.SUN_CPU_ENDIAN_BIG));
		}
	}

	// Getters
	public Hashtable<String, Integer> getAlgKey() { return algKey; }
	/**
	 * These getters return the live tables themselves, so a caller's changes are seen by this
	 * instance.
	 */
	public Hashtable<String, Integer> getKeySizeSecBits() { return keySizeSecBits; }
	public Hashtable<String, Integer> getKeySizePubBits() { return keySizePubBits; }
	public Hashtable<String, String> getAlgKeyName() { return algKeyName; }
	public Hashtable<Integer, Integer> getAlgIdAlgCode() { return algIdAlgCode; }
	
	/**
	 * Checks membership in the fixed code list only; a code listed here may still be absent from
	 * the provider tables.
	 */
	public Boolean isAlgCode (Integer number) {
		return ALL_ALGORITHM_CODES_LIST.contains(number);
	}

	public Boolean isAlgId (Integer number) {
		return ALL_ALGORITHM_IDENTIFIERS_LIST.contains(number);
	}

	public Boolean isCspContainsKzOids() {
		return isCspContainsKzOids;
	}

	/**
	 * Searches algIdAlgCode by value and demands exactly one match, and a code outside the fixed
	 * list throws before the search. For example, if ids 100 and 200 both map to code 3,
	 * entriesFound reaches 2 and the collision exception is thrown. A match whose id is 0 is
	 * treated as not found.
	 */
	public Integer getAlgId(int algCode) {
		Integer algId = 0;
		Integer entriesFound = 0;
		if (isAlgCode(algCode)) {
			for (Map.Entry<Integer, Integer> entry : algIdAlgCode.entrySet()) {
				if (entry.getValue().equals(algCode)) {
					algId = entry.getKey();
					entriesFound++;
				}
			}
		} else {
			String message = String.format("Unknown algorithm code: %d", algCode);
			throw new RuntimeException(message);
		}
		String message = null;
		if (entriesFound == 0 || algId == 0) {
			message = String.format("Alg id not found for alg code \"%d\"", algCode);
			throw new RuntimeException(message);
		} else if (entriesFound > 1) {
			message = String.format("Collision occured. %d entries found for alg code \"%d\"", entriesFound, algCode);
			throw new RuntimeException(message);
		}
		return algId;
	}
}
