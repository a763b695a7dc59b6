package eu.almevik.morena;

import java.util.List;

/**
 * Generic Scanner interface.
 *
 */
public interface Scanner extends Device
{
	/**
	 * Returns the current scan mode: -1 black and white, negative N gray of N bits, positive N colour
	 * @return the mode
	 */
	public int getMode();

	/**
	 * Sets the scan mode
	 * @param mode the new mode
	 */
	public void setMode(int mode);

	/**
	 * Returns the modes the device supports
	 * @return the supported modes
	 */
	public List<Integer> getSupportedModes();

	/**
	 * Returns the current resolution in DPI
	 * @return the resolution
	 */
	public int getResolution();

	/**
	 * Sets the resolution in DPI
	 * @param resolution the new resolution
	 */
	public void setResolution(int resolution);

	/**
	 * Returns the resolutions the device supports
	 * @return the supported resolutions
	 */
	public List<Integer> getSupportedResolutions();

	/**
	 * Sets the scanned area in pixels
	 * @param x left edge
	 * @param y top edge
	 * @param width width of the area
	 * @param height height of the area
	 */
	public void setFrame(int x, int y, int width, int height);

	/**
	 * Stops the running transfer
	 */
	public void cancelTransfer();

	/**
	 * Starts the transfer from the given functional unit
	 * @param listener receives the transferred files and the failures
	 * @param functionalUnit flatbed or feeder unit
	 * @throws Exception when the transfer cannot be started
	 */
	public void startTransfer(TransferDoneListener listener, int functionalUnit) throws Exception;

	/**
	 * Returns the flatbed functional unit (-1 if not supported)
	 * @return the flatbed unit
	 */
	public int getFlatbedFunctionalUnit();

	/**
	 * Returns the feeder functional unit (-1 if not supported)
	 * @return the feeder unit
	 */
	public int getFeederFunctionalUnit();

	/**
	 * Returns whether the device can scan both sides
	 * @return true - if duplex is supported
	 */
	public boolean isDuplexSupported();

	/**
	 * Returns whether both sides are scanned
	 * @return true - if duplex is enabled
	 */
	public boolean isDuplexEnabled();

	/**
	 * Enables or disables scanning of both sides
	 * @param enabled the new value
	 */
	public void setDuplexEnabled(boolean enabled);
}
