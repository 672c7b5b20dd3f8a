package eu.almevik.morena;

/**
 * Interface for acquisition devices
 * 
 */
public interface Device extends Version {

  /**
   * The name of the next acquired image file.
   * 
   * @return the file name
   */
  public String getFileName();

  /**
   * Set the name of the image file acquired by the device.
   * 
   * @param name
   *        the file name
   */
  public void setFileName(String name);

  /**
   * Initialize the properties of the device
   * 
   * @throws Exception
   *         if an error occurs during the device's properties setup
   */
  public void init() throws Exception;
  
  /**
   * Display the device UI setup dialog
   * 
   * @param parent
   *        the parent component of the dialog
   * @return a boolean indicating whether the acquisition should perform or
   *         must be terminated (e.g. because of an user's choice)
   */
  public boolean setupDevice(Object parent);

  /**
   * Starts the acquisition. Acquisition start is asynchronous and the
   * result is sent to the provided listener.
   * 
   * @param listener
   *        the listener for the transfer event
   * @throws Exception
   *         if an error occurs during the acquisition
   */
  public void startTransfer(TransferDoneListener listener) throws Exception;

  /**
   * Alternative acquisition start, used to trigger acquisition again (using
   * the same settings). Acquisition start is asynchronous and the
   * result is sent to the listener provided with the first (same as this)
   * startTransfer() call.
   * 
   * @throws Exception
   *         if an error occurs during the acquisition
   */
  public void startTransfer() throws Exception;

  /**
   * Implementations return the device description, which is also the label shown to users.
   */
  public String toString();

}
