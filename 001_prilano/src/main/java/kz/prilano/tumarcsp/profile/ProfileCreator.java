/*
 * Creates a profile, or builds a URL, through the provider, each time inside a context acquired
 * and released around that one call. The short createProfile picks a user value from the device
 * type and, for file profiles, creates the file first. It then hands off to the long form with
 * container "bin" and the default exchange and signing algorithms.
 */
package kz.prilano.tumarcsp.profile;

import kz.prilano.core.file.FileHelper;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class ProfileCreator {
	
	/**
	 * name and dev must not be null, and a null password becomes an empty string. dev is matched
	 * after trimming and case-sensitively: for example, "g-token" gives user "gtoken" and any
	 * unmatched value gives "unknown". The untrimmed dev is what gets passed on.
	 */
	public String createProfile(String name, String dev, String password, String param) throws Exception {
		String ret = "";
		password = (password == null)?"":password.trim();
		String nameLocal = ProfileParams.getProfileName(name.trim(), false);
		if(dev.trim().equals("file")) {
			// When createFile returns false an Exception is thrown and no profile is created; for
			// file profiles the profile name also serves as the user.
			Boolean isExists = new FileHelper().createFile(param);
			String userAsProfile = nameLocal;
			if(isExists) {
				ret = createProfile(nameLocal, dev, userAsProfile, password, param, "bin", LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN);
			} else throw new Exception("Cannot create profile \"" + nameLocal + "\" for dev \" " + dev + " \""+ " on path \"" + param + "\"");			
		} else if(dev.trim().equals("artoken")) {
			ret = createProfile(nameLocal, dev, "artoken", password, param, "bin", LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN);
		} else if(dev.trim().equals("g-token")) {
			ret = createProfile(nameLocal, dev, "gtoken", password, param, "bin", LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN);
		} else if(dev.trim().equals("j-token")) {
			ret = createProfile(nameLocal, dev, "jtoken", password, param, "bin", LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN);
		} else if(dev.trim().equals("idcard")) {
			ret = createProfile(nameLocal, dev, "idcard", password, param, "bin", LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN);
		} else if(dev.trim().equals("kztoken")) {
			ret = createProfile(nameLocal, dev, "kztoken", password, param, "bin", LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN);
		} else if(dev.trim().equals("picard")) {
			ret = createProfile(nameLocal, dev, "picard", password, param, "bin", LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN);
		} else if(dev.trim().equals("etokenpro")) {
			ret = createProfile(nameLocal, dev, "etokenpro", password, param, "bin", LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN);
		} else {
			ret = createProfile(nameLocal, dev, "unknown", password, param, "bin", LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN);
		}
		return ret;
	}
	
	/**
	 * Normalises the password and name again, so it can also be called directly; the name passes
	 * through getProfileName even when the short form already did so.
	 */
	public String createProfile(String name, String dev, String user, String password, String param, String cont, Integer algExch, Integer algSign) {
		Number hProv = 0;
		try {
			password = (password == null)?"":password.trim();
			String nameLocal = ProfileParams.getProfileName(name.trim(), false);
			int dwFlags = -268435392;
			// If acquiring throws, hProv stays 0 and the finally block releases nothing.
			hProv = TumarCspFunctions.cpAcquireContext("", dwFlags);
			return TumarCspFunctions.cpCreateProfile(nameLocal, dev, user, password, param, cont, algExch, algSign, hProv);
		} finally {
			if(hProv.longValue() != 0) {
				TumarCspFunctions.cpReleaseContext(hProv, 0);
			}
		}
	}
	
	/**
	 * Follows the same steps as the long createProfile but ends in cpCreateUrl instead of
	 * cpCreateProfile.
	 */
	public String createUrl(String name, String dev, String user, String password, String param, String cont, Integer algExch, Integer algSign) {
		Number hProv = 0;
		try {
			password = (password == null)?"":password.trim();
			String nameLocal = ProfileParams.getProfileName(name.trim(), false);
			int dwFlags = -268435392;
			hProv = TumarCspFunctions.cpAcquireContext("", dwFlags);
			return TumarCspFunctions.cpCreateUrl(nameLocal, dev, user, password, param, cont, algExch, algSign, hProv);
		} finally {
			if(hProv.longValue() != 0) {
				TumarCspFunctions.cpReleaseContext(hProv, 0);
			}
		}
	}	
}
