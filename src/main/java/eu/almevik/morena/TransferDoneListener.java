package eu.almevik.morena;

import java.io.File;

/**
 * Receives the results of a transfer.
 *
 */
public interface TransferDoneListener
{
	/**
	 * Called for each transferred image
	 * @param file the image file
	 */
	public void transferDone(File file);

	/**
	 * Called when the transfer fails; code 0 means that the feeder is empty
	 * @param code the error code
	 * @param message the error description
	 */
	public void transferFailed(int code, String message);
}
