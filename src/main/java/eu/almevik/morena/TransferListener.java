package eu.almevik.morena;

/**
 * Receives the results and the progress of a transfer.
 *
 */
public interface TransferListener extends TransferDoneListener
{
	/**
	 * Called when the progress changes
	 * @param percent the progress from 0 to 100
	 */
	public void transferProgress(int percent);
}
