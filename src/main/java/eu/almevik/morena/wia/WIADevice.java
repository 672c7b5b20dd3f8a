package eu.almevik.morena.wia;

import eu.almevik.morena.DeviceBase;
import eu.almevik.morena.TransferListener;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * WIA related method for a device
 *
 */
public class WIADevice extends DeviceBase implements WIAConstants {
	String UID;
	boolean available;
	
	/*
	 * Data
	 */
	protected WIAItem root;
	protected List<WIAItem> items;

	private native void _release(long handle) throws Exception;
	
	/**
	 * When an extension is given, the file is renamed to carry it, and listeners receive the
	 * absolute path of the renamed file, or of the file as it was when the rename fails.
	 */
	protected void fireTransferDone(String file, String extension) {
		File resultFile=new File(file);
		if (extension!=null) {
			File wrongExt=new File(file);
			resultFile=new File(file+"."+extension);
			if (!wrongExt.renameTo(resultFile)) {
				resultFile=wrongExt;
			}
		}
		super.fireTransferDone(resultFile.getAbsolutePath());
 	}
	
	@Override
	protected void fireTransferFailed(int errorCode, String msg) {
		super.fireTransferFailed(errorCode, msg);
	}
	
	/***
	 * Called everytime we have a progress in the transfer.
	 * It simply relay what has been read to the visible listener.
	 *  
	 * @param type The type of the buffer
	 * @param size The size of the buffer 
	 */
	protected void fireTransferProgress(int type, int size, long sizeRemaining) {
		// Only listeners that implement TransferListener receive progress; others only get done or
		// failed events.
		if (transferDoneListener instanceof TransferListener) {
			((TransferListener)transferDoneListener).transferProgress(size);
		}
	}
	
	public WIADevice(String description, String UID) {
		// The handle starts at 0, which release treats as having no native resource.
		super(description, 0L);
		this.UID=UID;
		items = new Vector<WIAItem>();
	}
	
	public void displayProperties() {
		System.out.println("\n* Device "+description+" *\n");
		String rootItem=(root!=null)?root.toString(): "root";
		System.out.println(" -- "+rootItem);
		if (root!=null) {
			// The root's properties are printed first, then each item's, in the order the ids were
			// first added.
			for (Integer prop : root.getPropertyIds()) {
				SupportedPropertyValues values=root.getProperty(prop);
				System.out.println(" "+values.print());
			}
		}
		for (WIAItem item : items) {
			System.out.println(" --- "+item.toString());
			for (Integer prop : item.getPropertyIds()) {
				SupportedPropertyValues values=item.getProperty(prop);
				System.out.println(" "+values.print());
			}
		}
	}
	
	void release() {
		// Errors from the native release are ignored, so calling release never throws.
		try {
			if (handle!=0L)
				_release(handle);
		}
		catch (Exception e) {
			
		}
	}


	public String getUID() {
		return UID;
	}
}
