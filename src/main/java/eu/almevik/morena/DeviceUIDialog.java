package eu.almevik.morena;

/**
 * Base class of the device setup dialogs, see {@link Configuration#setScannerUIClass(Class)}
 * 
 */
public abstract class DeviceUIDialog {

	/**
	 * Shows the dialog and waits until it is closed.
	 * 
	 * @return a boolean indicating whether the acquisition should perform
	 */
	public abstract boolean display();

	/**
	 * Releases the dialog's resources.
	 */
	public abstract void dispose();

}
