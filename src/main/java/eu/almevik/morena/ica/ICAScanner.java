/*
 * Scanner device: the native side is initialized in the constructor. startTransfer waits until
 * initialized becomes positive, records the listener and unit, and runs the native transfer on the
 * caller's thread. For a TransferListener it then polls progress every 100 ms on a daemon Timer
 * that is created once. cancelTransfer stops the reporter, which sends 100, and then the native
 * transfer. Bit depth, resolution, frame and duplex are held in fields; the supported lists stay
 * null until the private add methods run.
 */
package eu.almevik.morena.ica;

import eu.almevik.morena.Manager;
import eu.almevik.morena.MorenaException;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.TransferDoneListener;
import eu.almevik.morena.TransferListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementation for OSX.
 *
 */

public class ICAScanner extends ICADevice implements Scanner
{	  
	/**
	 * Polls native progress and reports only changes. cancel always reports a final 100. The
	 * listener of the transfer it was made for must be a TransferListener.
	 */
	private class ProgressReporter extends TimerTask {
		private int lastStatus = -1;
		/**
		 * The cast happens at construction, so a listener that is not a TransferListener throws
		 * ClassCastException; startTransfer checks with instanceof first.
		 */
		private final TransferListener listener = (TransferListener)transferDoneListener;
		public void run() {
			// Native progress is truncated, so 42.9 becomes 42.
			int progress = (int)_getProgress(handle);
			if (progress != lastStatus) {
				listener.transferProgress(progress);
				lastStatus = progress;
			}
		}
		public boolean cancel() {
			lastStatus = 100;
			listener.transferProgress(100);
			return super.cancel();
		}
	}
	
	/**
	 * Becomes positive once the scanner is ready; startTransfer polls it.
	 */
	private int initialized = 0;

	private int bitDepth = 0;
	private ArrayList<Integer> supportedBitDepths;

	private int resolution = 0;
	private ArrayList<Integer> supportedResolutions;

	// note if x and y are equal to -1, this mean undefined. 
	private int x = -1;
	private int y = -1;
	private int width = -1;
	private int height = -1;
	
	private int duplexSupported = 0;
	private int duplexEnabled   = 0;

	private int flatbedFU = -1;
	private int feederFU  = -1;

	private Timer timer;
	private ProgressReporter reporter;
	
	private native void _initialize(long handle);
	private native void _transfer(long handle, int functionalUnitType) throws MorenaException;
	private native double _getProgress(long handle);
	private native void _cancelTransfer(long handle);

	ICAScanner(String description, long handle)
	{
		super(description, handle);
		_initialize(handle);
	}

	@Override
	public void startTransfer(TransferDoneListener listener, int FU) throws Exception
	{
		// wait (up to about 11 seconds) until the scanner has been initialized
		int nbTry = 10;
		// The post-decrement test passes for nbTry 10 down to 0, which allows 11 waits; a wake-up
		// on this monitor ends a wait early, and an interrupt stops waiting.
		while (initialized == 0 && nbTry-- >= 0) {
			synchronized (this) {
				try {
					Manager.info("Waiting for scanner initialization...");
					wait(1000);
				}
				catch (InterruptedException e) {
					break;
				}
			}	
		}
		if (initialized > 0) {
			super.startTransfer(listener, FU);		
			try {
				// Failures are passed to the listener instead of thrown.
				_transfer(handle, FU);
			}
			catch (MorenaException err) {
				listener.transferFailed(err.getErrorCode(), err.getMessage());
			}
			catch (Throwable err) {
				listener.transferFailed(-1, err.toString());
			}
			if (reporter != null) {
				// Cancelling the old reporter also sends 100 to its listener before a new one
				// starts.
				reporter.cancel();
			}
			if (listener instanceof TransferListener) {
				if (timer == null) {
					// A daemon timer, so it does not keep the JVM alive; later transfers reuse it.
					timer = new Timer(true);
				}
				// The first report comes after 100 ms and then every 100 ms; the reporter is kept
				// so that cancelTransfer can stop it.
				timer.scheduleAtFixedRate(reporter = new ProgressReporter(), 100, 100);	
			}
		}
		else {
			Manager.error("Scanner is not initialized...");
		}
	}

	public void setMode(int mode) {
		// Here "mode" means the bit depth.
		this.bitDepth = mode;
	}

	public int getMode() {
		return this.bitDepth;
	}

	private void addBitDepth(int depth) {
		if (supportedBitDepths == null) {
			supportedBitDepths = new ArrayList<Integer>();
		}
		supportedBitDepths.add(depth);
		// Depths above 1 also add their negative: 8 adds 8 and -8, while 1 adds only 1.
		if (depth > 1) {
			supportedBitDepths.add(-depth);
		}
	}
	
	public List<Integer> getSupportedModes() {
		return supportedBitDepths;
	}
	
	public void setResolution(int dpi) {
		this.resolution = dpi;
	}
	
	public int getResolution() {
		return this.resolution;
	}

	private void addResolution(int resolution) {
		if (this.supportedResolutions == null) {
			this.supportedResolutions = new ArrayList<Integer>();
		}
		this.supportedResolutions.add(resolution);
	}
	
	public List<Integer> getSupportedResolutions() {
		return this.supportedResolutions;
	}

	public void setFrame(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	@Override
	public void cancelTransfer() 
	{
		if (reporter != null) {
			reporter.cancel();
		}
		_cancelTransfer(handle);
	}

	@Override
	public int getFlatbedFunctionalUnit() {
		return flatbedFU;
	}

	@Override
	public int getFeederFunctionalUnit() {
		return feederFU;
	}

	@Override
	public boolean isDuplexSupported() {
		// Duplex flags are stored as ints, and any nonzero value counts as true.
		return duplexSupported != 0;
	}

	@Override
	public boolean isDuplexEnabled() {
		return duplexEnabled != 0;
	}

	@Override
	public void setDuplexEnabled(boolean enabled) {
		duplexEnabled = enabled ? 1: 0;
	}

}
