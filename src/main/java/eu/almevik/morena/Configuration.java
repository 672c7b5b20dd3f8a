package eu.almevik.morena;

import eu.almevik.morena.ui.ScannerUIDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Configuration manager for the library. <br>
 * <br>
 * Mode: It can be changed to enable/disable <b>experimental</b> features or
 *       to come back to the default settings. <br>
 * <br>
 * Log level: used only if the Java debug logger (<a href="http://docs.oracle.com/javase/7/docs/api/java/util/logging/Logger.html">
 * java.util.logging.Logger</a>) is enabled. It can be changed with a call to
 *{@link #setLogLevel(Level)}. <br>
 * <br>
 * WIA1 poll time: The value, in milliseconds, of the poll period used when
 *  either the lib. mode or the WIA1 scanner property is set to poll. <br>
 * <br>
 * Scanner UI (dialog) class: the custom dialog class used to manage scanners;
 *      it must have a public static method with the following signature:
 *      <code>public static DeviceUIDialog createDeviceUI(Object parent, Device device)</code>
 *      Its role is to hide implementation details from the core library,
 *      allowing the creation of custom scanner dialogs.<br>
 * <br>
 * Writeable path check: a flag (default: <code>true</code>) to ensure
 *      that the image directory is "writeable". If set to <code>false</code>,
 *      no check will be performed, so be sure to have a valid path.<br>
 */
public class Configuration {

	/**
	 * What fireTransferDone does with the image file after the listener has returned; LEAVE keeps
	 * the file on disk.
	 */
	public static enum DELETE_POLICY {
		LEAVE, DELETE_ON_EXIT, DELETE
	}
	
	/** Map containing the custom scanner types as entries
	 *  (key: regex => value: isScanner) */
	private static Map<String, Boolean> deviceTypes = null;

	/** Mode flag: the library's own device setup dialog is skipped */
	public static final int MODE_NATIVE_UI = 1;
	/** Experimental mode: enables poll-based monitoring of scanner status
	 *  for WIA1 */
	public static final int MODE_WIA1_POLL_ENABLED = 2;
	
	/**
	 * Bit set built from the MODE_* flags; 0 means the library's own dialog is shown and WIA1
	 * polling is off.
	 */
	private static int mode = 0;
	/**
	 * Poll period in milliseconds, used only when WIA1 polling is in effect.
	 */
	private static long pollTime = 5000;
	private static Level logLevel = Level.INFO;
	/**
	 * Must declare a public static createDeviceUI(Object, Device), because DeviceBase.setupDevice
	 * looks that method up by reflection; null skips the dialog.
	 */
	private static Class<? extends DeviceUIDialog> scannerUIClazz = ScannerUIDialog.class;
	private static boolean checkWriteable = true;
	/**
	 * DELETE_ON_EXIT keeps transferred images until the JVM exits, so listeners may still read the
	 * file after transferDone returns.
	 */
	private static DELETE_POLICY deletePolicy = DELETE_POLICY.DELETE_ON_EXIT;
	
	/**
	 * Bit 1 of initPropSetMode: when set, setupDevice calls init() before showing the dialog.
	 */
	public static final int INIT_MODE_MASK = 1;
	/**
	 * Bit 2 of initPropSetMode, read by isPropSetModeDelayed.
	 */
	public static final int PROP_MODE_MASK = 2;
	public static final int PROP_MODE_STANDARD = 0;
	public static final int PROP_MODE_DELAYED = 1;
	
	/**
	 * By default only PROP_MODE_MASK is set, so property setting is delayed but init is not.
	 */
	private static int initPropSetMode = PROP_MODE_MASK;
	
	/**
	 * Returns the policy applied to image files after transfer.
	 * 
	 * @return a DELETE_POLICY value
	 */
	public static DELETE_POLICY getDeletePolicy() {
		return deletePolicy;
	}

	/**
	 * Sets the image-file deletion policy. 
	 * 
	 * @param deletePolicy
	 *        the image-file deletion policy
	 */
	public static void setDeletePolicy(DELETE_POLICY deletePolicy) {
		Configuration.deletePolicy = deletePolicy;
	}

	/**
	 * Add a new entry to the device list. If the scanner type (<code>regex</code>)
	 * is already registered, an update will be performed.
	 * 
	 * @param regex
	 *        a regular expression which will be matched against acquisition
	 *        devices' name
	 * @param scanner
	 *        a boolean indicating the device <i>isScanner</i>
	 */
	public static void addDeviceType(String regex, boolean scanner) {
		// Created lazily; isScanner treats a null map as "no entries" and returns the default.
		if (deviceTypes == null) {
			deviceTypes = new HashMap<String, Boolean>();
		}
		// The regex string is the key, so registering the same pattern again replaces its flag.
		deviceTypes.put(regex, scanner);
	}

	/**
	 * Checks whether a device is declared to be (is to be considered) a scanner.
	 * 
	 * @param name
	 *        the name of the device
	 * @param defaultValue
	 *        the value to be returned in case no entry matches
	 * @return the device's registered type
	 */
	public static boolean isScanner(String name, boolean defaultValue) {
		if (deviceTypes != null) {
			// HashMap iteration order is unspecified, so if several patterns match the name, any
			// one of them may decide the result.
			for (String e : deviceTypes.keySet()) {
				// String.matches needs the whole name to match, so "Canon" does not match "Canon
				// LiDE"; use "Canon.*". A null name throws here when entries exist.
				if (name.matches(e)) {
					return deviceTypes.get(e);
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Gets the library mode
	 * 
	 * @return the library mode
	 */
	public static int getMode() {
		return mode;
	}

	/**
	 * Sets the library mode
	 * 
	 * @param mode
	 */
	public static void setMode(int mode) {
		// Replaces every flag at once; OR the MODE_* constants together to combine them.
		Configuration.mode = mode;
	}
	
	public static long getPollTime() {
		return pollTime;
	}

	public static void setPollTime(long pollTime) {
		Configuration.pollTime = pollTime;
	}
	
	/**
	 * Sets the debug logger level<br>
	 * NOTE: it will have effect only if the debug logger is enabled
	 * 
	 * @param logLevel
	 *        a Level value
	 */
	public static void setLogLevel(Level logLevel) {
		Configuration.logLevel = logLevel;
		// Also applies the level to the "morena" logger right away, not only to the stored value.
		Logger.getLogger("morena").setLevel(logLevel);
	}

	/**
	 * Gets the debug logger level<br>
	 * NOTE: it will have effect only if the debug logger is enabled
	 * 
	 * @return the level set
	 */
	public static Level getLogLevel() {
		return logLevel;
	}

	/**
	 * Get the DeviceUIDialog implementation used to display the acquisition
	 * devices' setup dialog; by default it is set to
	 * {@link ScannerUIDialog ScannerUIDialog}
	 * 
	 * @return the DeviceUIDialog class
	 */
	public static Class<? extends DeviceUIDialog> getScannerUIClass() {
		return scannerUIClazz;
	}

	/**
	 * Sets the DeviceUIDialog implementation used to display the acquisition
	 * devices' setup dialog
	 * 
	 * @param clazz
	 *        the DeviceUIDialog custom class
	 */
	public static void setScannerUIClass(Class<? extends DeviceUIDialog> clazz) {
		scannerUIClazz = clazz;
	}

	/**
	 * Returns whether the check on write permission on image temporary
	 * directory is enabled.
	 * 
	 * @return a boolean indicating whether the check on write permission
	 *         on image temporary directory is enabled
	 */
	public static boolean checkWriteable() {
		return checkWriteable;
	}

	/**
	 * Enables/disables the check on write permission on image temporary
	 * directory.
	 * 
	 * @param enabled
	 */
	public static void setCheckWriteable(boolean enabled) {
		checkWriteable = enabled;
	}
		
	public static boolean isInitModeDelayed() {
		// Any value with bit 1 set, e.g. 1 or 3, counts as delayed init.
		return (initPropSetMode & INIT_MODE_MASK) > 0;
	}
	
	public static boolean isPropSetModeDelayed() {
		return (initPropSetMode & PROP_MODE_MASK) > 0;
	}
	
	/**
	 * Takes a raw bit combination of INIT_MODE_MASK and PROP_MODE_MASK, e.g. 3 for both delayed or
	 * 0 for neither.
	 */
	public static void setPropertyMode(int mode) {
		initPropSetMode = mode;
	}

}
