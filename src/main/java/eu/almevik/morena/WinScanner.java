package eu.almevik.morena;

import eu.almevik.morena.wia.SupportedPropertyValues;

/**
 * Generic Device interface for Windows specific.
 *
 */
public interface WinScanner extends Scanner
{
	/**
	 * Returns the current brightness, if the device supports it
	 * @return the brightness
	 */
	public int getBrightness();
	
	/**
	 * Sets the brightness if the device supports it
	 * @param brightness the new brightness
	 */
	public void setBrightness(int brightness);
	
	/**
	 * Returns the current contrast, if the device supports it
	 * @return the contrast
	 */
	public int getContrast();

	/**
	 * Sets the contrast if the device supports it
	 * @param contrast the new contrast
	 */
	public void setContrast(int contrast);

	/**
	 * Returns the supported property values of a property, if the device supports it.
	 * 
	 * @param propId the requested property identifier.
	 * @return the supported property values of a property.
	 */
	public SupportedPropertyValues getPropertyValues(int propId);
}
