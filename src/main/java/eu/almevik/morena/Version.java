package eu.almevik.morena;

import java.io.File;

/**
 * TMP_DIR is read from the system property when the interface is initialised, so later changes to
 * java.io.tmpdir have no effect.
 */
public interface Version {

	/**
	 * The API version major number
	 */
	public static final String VERSION_MAJOR = "7";
	
	/**
	 * The API version minor number
	 */
	public static final String VERSION_MINOR = "1";
	
	/**
	 * The library build number
	 */
	public static final String VERSION_BUILD = "33";
	
	/**
	 * The API version string
	 */
	public static final String VERSION = VERSION_MAJOR + "." + VERSION_MINOR + " build " + VERSION_BUILD;
	
	/**
	 * The date of library creation
	 */
	public static final String BUILD_DATE = "28/02/2019";
	
	/**
	 * The time of library creation
	 */
	public static final String BUILD_TIME = "13:33:23";
	
	/**
	 * The temporary directory used by the JVM. <br>
	 * NOTE: the value is taken from the JVM.
	 */
	public static final File TMP_DIR = new File(System.getProperty("java.io.tmpdir"));

}
