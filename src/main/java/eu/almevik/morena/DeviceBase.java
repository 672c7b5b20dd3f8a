/*
 * Base acquisition device holding a native handle, a description, and the listener and functional
 * unit of the last transfer request. setupDevice reads Configuration to decide whether to skip the
 * dialog, whether to run a delayed init, and which dialog class to call by reflection. The
 * two-argument startTransfer only records the listener and unit, which the no-argument overload
 * reuses. The fire methods report results to that listener and apply the configured delete policy
 * to finished image files.
 */
package eu.almevik.morena;

import java.io.File;

public class DeviceBase implements Device {
	
	/**
	 * Resolved once from the JVM temporary directory inherited through Device; the static block
	 * below creates it when the class loads.
	 */
	protected static final String IMAGE_DIR = new File(TMP_DIR, "morena_images").getAbsolutePath();
	protected static String FILE_NAME = "morena_img";
	
	protected long handle;
	protected String description;
	protected TransferDoneListener transferDoneListener;
	protected int functionalUnit;
	protected String fileName;

	static {
		new File(IMAGE_DIR).mkdirs();
	}

	protected DeviceBase(String description, long handle) {
		this.description = description;
		this.handle = handle;
		this.functionalUnit = 0;
		this.fileName = FILE_NAME;
	}

	/**
	 * The listener runs before the delete policy is applied, so it can still read or move the
	 * file. A file it removed is skipped. Any exception, including one from a missing listener, is
	 * printed and also skips deletion.
	 */
	protected void fireTransferDone(String path) {
		try {
			File f = new File(path);
			Manager.debug("* file transfered -> " + path);
			transferDoneListener.transferDone(f);
			if (f.exists()) {
				Configuration.DELETE_POLICY p = Configuration.getDeletePolicy();
				if (p == Configuration.DELETE_POLICY.DELETE_ON_EXIT) {
					f.deleteOnExit();
				} else if (p == Configuration.DELETE_POLICY.DELETE) {
					f.delete();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * An error code of 0 is logged as an empty feeder rather than as a failure; the listener
	 * receives the code either way.
	 */
	protected void fireTransferFailed(int errorCode, String errorMessage) {
		try {
			Manager.debug(errorCode == 0 ? "* feeder empty" : "* transfer failed - " + errorMessage);
			transferDoneListener.transferFailed(errorCode, errorMessage);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void init() throws Exception {}

	public boolean setupDevice(Object parent) {
		// With the native UI bit set, neither the delayed init nor the library dialog runs, and
		// acquisition continues.
		if ((Configuration.getMode() & Configuration.MODE_NATIVE_UI) > 0) {
			return true;
		}
		if (Configuration.isInitModeDelayed()) {
			try {
				init();
			} catch(Exception ex) {
				Manager.error("Error while initializing device: " + description, ex);
				return false;
			}
		}
		DeviceUIDialog dialog = null;
		try {
			Class<? extends DeviceUIDialog> clazz = Configuration.getScannerUIClass();
			if (clazz != null) {
				// The configured class must provide a static createDeviceUI(Object, Device). If
				// the lookup or the call fails, the error is logged, the dialog stays null and
				// acquisition continues.
				dialog = (DeviceUIDialog) clazz
						.getMethod("createDeviceUI", Object.class, Device.class)
						.invoke(null, parent, this);
			}
		} catch(Throwable ex) {
			StringBuilder sb = new StringBuilder(1024);
			for (StackTraceElement e : ex.getStackTrace()) {
				sb.append(e.toString()).append("\n\t\t");
			}
			Manager.error("ERROR: Device dialog cannot be created : \n" + 
					ex + "\n\t\t" + sb);
		}
		if (dialog != null) {
			boolean ret = dialog.display();
			dialog.dispose();
			return ret;
		}
		return true;
	}

	public void startTransfer(TransferDoneListener listener) throws Exception {
		startTransfer(listener, functionalUnit);
	}

	public void startTransfer() throws Exception {
		// Stays null until a call with a listener has stored one.
		if (transferDoneListener == null) {
			throw new Exception("No previous call of startTransfer(): parameters not available");
		}
		startTransfer(transferDoneListener, functionalUnit);
	}

	/**
	 * Common starter.
	 * 
	 * Starts the acquisition. Acquisition start is asynchronous and the result
	 * is sent to the listener provided as first argument.
	 * 
	 * @param transferDoneListener
	 *            the listener for the transfer event
	 * @param functionalUnit
	 *            the functional unit kind (the value depends on the device type)
	 * @throws Exception
	 *             if an error occurs during the acquisition
	 */
	public void startTransfer(TransferDoneListener transferDoneListener, int functionalUnit) throws Exception {
		this.transferDoneListener = transferDoneListener;
		this.functionalUnit = functionalUnit;
	}

	public int getFunctionalUnit() {
		return functionalUnit;
	}

	public void setFunctionalUnit(int functionalUnit) {
		this.functionalUnit = functionalUnit;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String name) {
		this.fileName = name;
	}

	@Override
	public String toString() {
		return description;
	}

}
