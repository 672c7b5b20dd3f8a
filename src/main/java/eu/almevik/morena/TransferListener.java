package eu.almevik.morena;

/**
 * Transfer listener which is also told of the progress of the transfer
 * 
 */
public interface TransferListener extends TransferDoneListener {

	/**
	 * Called everytime a part of the image has been transferred.
	 * 
	 * @param size
	 *        the size of the part just read
	 */
	public void transferProgress(int size);

}
