package eu.almevik.morena;

/**
 * Device setup dialog created by {@linkplain Device#setupDevice(Object)}.
 *
 */
public interface DeviceUIDialog
{
	/**
	 * Shows the dialog and waits until it is closed
	 * @return true - if the user saved the settings
	 */
	public boolean display();

	/**
	 * Releases the dialog
	 */
	public void dispose();
}
