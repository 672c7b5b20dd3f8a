package eu.almevik.morena.wia;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Manager;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.TransferDoneListener;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A WIA scanner: its functional units are the indexes of its flatbed and feeder items.
 * 
 */
public class WIAScanner extends WIADevice implements Scanner {

	/* Mode codes, and the WIA data type and bit depth of each */
	private static final int[] MODES = {-1, -8, 8};
	private static final int[] DATATYPES = {0, 2, 3};
	private static final int[] DEPTHS = {1, 8, 24};

	/*
	 * The property values set so far (id => value); written to the item of the functional unit at
	 * each transfer, and at once when the property mode is not delayed.
	 */
	private Map<Integer, Integer> values = new LinkedHashMap<Integer, Integer>();

	/* Opens the device and fills root and items; returns the handle */
	private native long _open(String UID) throws Exception;
	/* Writes a property of an item (-1 for the root) and reloads that item's properties */
	private native void _setProperty(long handle, int item, int propId, int value) throws Exception;
	/* Transfers one page of the item to path, reported through the fireTransfer methods */
	private native void _transfer(long handle, int item, String path) throws Exception;

	public WIAScanner(String description, String UID) {
		super(description, UID);
	}

	@Override
	public void init() throws Exception {
		if (handle == 0L) {
			handle = _open(UID);
		}
	}

	private WIAItem item(int functionalUnit) {
		return (functionalUnit >= 0 && functionalUnit < items.size()) ? items.get(functionalUnit) : null;
	}

	/**
	 * The property of the current functional unit's item, else of the root.
	 * 
	 * @param id the property id
	 * @return its values, or null if neither holds it
	 */
	public SupportedPropertyValues getPropertyValues(int id) {
		WIAItem item = item(functionalUnit);
		SupportedPropertyValues spv = (item != null) ? item.getProperty(id) : null;
		if (spv == null && root != null) {
			spv = root.getProperty(id);
		}
		return spv;
	}

	private int get(int propId) {
		Integer value = values.get(propId);
		if (value != null) {
			return value;
		}
		SupportedPropertyValues spv = getPropertyValues(propId);
		return (spv != null) ? spv.getCurrentValue() : 0;
	}

	private void set(int propId, int value) {
		values.put(propId, value);
		if (!Configuration.isPropSetModeDelayed()) {
			try {
				write(functionalUnit);
			} catch (Exception e) {
				Manager.error("Property " + propId + " not set", e);
			}
		}
	}

	/* Writes the values set so far to the item of the functional unit, or to the root */
	private void write(int functionalUnit) throws Exception {
		WIAItem item = item(functionalUnit);
		for (Map.Entry<Integer, Integer> e : values.entrySet()) {
			if (item != null && item.getProperty(e.getKey()) != null) {
				_setProperty(handle, functionalUnit, e.getKey(), e.getValue());
			} else if (root != null && root.getProperty(e.getKey()) != null) {
				_setProperty(handle, -1, e.getKey(), e.getValue());
			}
		}
	}

	public List<Integer> getSupportedModes() {
		WIAItem item = item(functionalUnit);
		return (item != null) ? item.getSupportedModes() : new ArrayList<Integer>();
	}

	public int getMode() {
		int dataType = get(WIA_IPA_DATATYPE);
		for (int i = 0; i < DATATYPES.length; i++) {
			if (DATATYPES[i] == dataType) {
				return MODES[i];
			}
		}
		return 0;
	}

	public void setMode(int mode) {
		for (int i = 0; i < MODES.length; i++) {
			if (MODES[i] == mode) {
				set(WIA_IPA_DATATYPE, DATATYPES[i]);
				set(WIA_IPA_DEPTH, DEPTHS[i]);
			}
		}
	}

	public List<Integer> getSupportedResolutions() {
		WIAItem item = item(functionalUnit);
		return (item != null) ? item.getSupportedValues(WIA_IPS_XRES) : new ArrayList<Integer>();
	}

	public int getResolution() {
		return get(WIA_IPS_XRES);
	}

	public void setResolution(int resolution) {
		set(WIA_IPS_XRES, resolution);
		set(WIA_IPS_YRES, resolution);
	}

	public void setFrame(int x, int y, int width, int height) {
		set(WIA_IPS_XPOS, x);
		set(WIA_IPS_YPOS, y);
		set(WIA_IPS_XEXTENT, width);
		set(WIA_IPS_YEXTENT, height);
	}

	public boolean isDuplexSupported() {
		return (get(WIA_DPS_DOCUMENT_HANDLING_CAPABILITIES) & WIA_HANDLING_CAPABILITY_DUP) > 0;
	}

	public boolean isDuplexEnabled() {
		return (get(WIA_DPS_DOCUMENT_HANDLING_SELECT) & WIA_HANDLING_SELECT_DUPLEX) > 0;
	}

	public void setDuplexEnabled(boolean enabled) {
		set(WIA_DPS_DOCUMENT_HANDLING_SELECT, WIA_HANDLING_SELECT_FEEDER | (enabled ? WIA_HANDLING_SELECT_DUPLEX : 0));
	}

	public int getBrightness() {
		return get(WIA_IPS_BRIGHTNESS);
	}

	public void setBrightness(int brightness) {
		set(WIA_IPS_BRIGHTNESS, brightness);
	}

	public int getContrast() {
		return get(WIA_IPS_CONTRAST);
	}

	public void setContrast(int contrast) {
		set(WIA_IPS_CONTRAST, contrast);
	}

	public int getFlatbedFunctionalUnit() {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isFlatbed()) return i;
		}
		return -1;
	}

	public int getFeederFunctionalUnit() {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isFeeder()) return i;
		}
		return -1;
	}

	/**
	 * Writes the values set so far to the item, then transfers one page on a thread of its own.
	 */
	@Override
	public void startTransfer(TransferDoneListener listener, final int functionalUnit) throws Exception {
		super.startTransfer(listener, functionalUnit);
		write(functionalUnit);
		final String path = File.createTempFile(fileName, "", new File(IMAGE_DIR)).getAbsolutePath();
		new Thread(new Runnable() {
			public void run() {
				try {
					_transfer(handle, functionalUnit, path);
				} catch (Exception e) {
					fireTransferFailed(WIA_ERROR_GENERAL_ERROR, e.getMessage());
				}
			}
		}, "WIA transfer").start();
	}

}
