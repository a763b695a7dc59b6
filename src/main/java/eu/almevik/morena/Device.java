package eu.almevik.morena;

/**
 * Generic Device interface shared by scanners and cameras of every back end.
 *
 */
public interface Device extends Version
{
	/**
	 * Prepares the device so that its properties can be read and set.
	 * @throws Exception when the device cannot be initialized
	 */
	public void init() throws Exception;

	/**
	 * Opens the device setup dialog.
	 * @param parent the component the dialog belongs to
	 * @return true - if the settings were saved
	 */
	public boolean setupDevice(Object parent);

	/**
	 * Starts the transfer of images; each file reaches the listener.
	 * @param listener receives the transferred files and the failures
	 * @throws Exception when the transfer cannot be started
	 */
	public void startTransfer(TransferDoneListener listener) throws Exception;

	/**
	 * Starts the transfer again with the listener of the previous call.
	 * @throws Exception when there was no previous call
	 */
	public void startTransfer() throws Exception;

	/**
	 * Returns the base name of the transferred files
	 * @return the file name
	 */
	public String getFileName();

	/**
	 * Sets the base name of the transferred files
	 * @param fileName the new file name
	 */
	public void setFileName(String fileName);
}
