package eu.almevik.morena;

import java.io.File;

/**
 * Listener for the end of an acquisition started by {@link Device#startTransfer(TransferDoneListener)}
 * 
 */
public interface TransferDoneListener {

	/**
	 * Called when the image has been transferred.
	 * 
	 * @param file
	 *        the acquired image file
	 */
	public void transferDone(File file);

	/**
	 * Called when the transfer could not be done.
	 * 
	 * @param code
	 *        the error code; 0 means the document feeder is empty
	 * @param error
	 *        the error message
	 */
	public void transferFailed(int code, String error);

}
