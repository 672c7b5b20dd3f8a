package eu.almevik.morena;

import eu.almevik.morena.wia.WIADevice;
import eu.almevik.morena.wia.WIAScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry point of the library: loads the native WIA library and lists the acquisition devices.
 * 
 */
public class Manager {

	/** The STI type that the WIA layer reports for scanners */
	private static final int STI_DEVICE_TYPE_SCANNER = 1;

	private static final Logger LOGGER = Logger.getLogger("morena");

	private static Manager instance;

	private native int _getDeviceCount() throws Exception;
	private native String _getDeviceID(int index) throws Exception;
	private native String _getDeviceName(int index) throws Exception;
	private native int _getDeviceType(int index) throws Exception;

	private Manager() {
	}

	/**
	 * Loads the native library on the first call; a failure is thrown to the caller, and the next
	 * call tries again.
	 * 
	 * @return the only instance of the manager
	 */
	public static synchronized Manager getInstance() {
		if (instance == null) {
			System.loadLibrary("morena");
			instance = new Manager();
			debug("Manager " + Version.VERSION + " created");
		}
		return instance;
	}

	/**
	 * Lists the devices that the WIA layer enumerates. A device is a scanner when
	 * {@link Configuration#isScanner(String, boolean)} says so for its name and reported type.
	 * 
	 * @return the list of devices
	 * @throws Exception
	 *         if the devices cannot be enumerated or initialized
	 */
	public List<Device> listDevices() throws Exception {
		List<Device> devices = new ArrayList<Device>();
		int count = _getDeviceCount();
		for (int i = 0; i < count; i++) {
			String name = _getDeviceName(i);
			String uid = _getDeviceID(i);
			WIADevice device = Configuration.isScanner(name, _getDeviceType(i) == STI_DEVICE_TYPE_SCANNER) ?
					new WIAScanner(name, uid) : new WIADevice(name, uid);
			if (!Configuration.isInitModeDelayed()) {
				device.init();
			}
			devices.add(device);
		}
		return devices;
	}

	public static void debug(String msg) {
		LOGGER.fine(msg);
	}

	public static void error(String msg) {
		LOGGER.severe(msg);
	}

	public static void error(String msg, Throwable t) {
		LOGGER.log(Level.SEVERE, msg, t);
	}

}
