package eu.almevik.morena;

import java.util.List;

/**
 * Interface for scanners
 * 
 */
public interface Scanner extends Device {

	/**
	 * Supported modes: -1 black &amp; white, -8 grayscale, 8 color
	 * 
	 * @return the list of the supported modes
	 */
	public List<Integer> getSupportedModes();

	public int getMode();

	public void setMode(int mode);

	/**
	 * @return the list of the supported resolutions (dpi)
	 */
	public List<Integer> getSupportedResolutions();

	public int getResolution();

	public void setResolution(int resolution);

	/**
	 * Sets the scanned area, in pixels at the current resolution.
	 */
	public void setFrame(int x, int y, int width, int height);

	public boolean isDuplexSupported();

	public boolean isDuplexEnabled();

	public void setDuplexEnabled(boolean enabled);

	/**
	 * @return the functional unit of the flatbed, negative when there is none
	 */
	public int getFlatbedFunctionalUnit();

	/**
	 * @return the functional unit of the document feeder, negative when there is none
	 */
	public int getFeederFunctionalUnit();

	public void setFunctionalUnit(int functionalUnit);

}
