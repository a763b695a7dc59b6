/*
 * Camera device: the constructor initializes the native side with the handle. startTransfer
 * records the listener through super and then runs the native transfer on a new thread, which
 * turns exceptions into transferFailed calls; a MorenaException keeps its code and anything else
 * is reported as -1.
 */
package eu.almevik.morena.ica;

import eu.almevik.morena.Camera;
import eu.almevik.morena.MorenaException;
import eu.almevik.morena.TransferDoneListener;

/**
 * Implementation for OSX.
 *
 */

public class ICACamera extends ICADevice implements Camera, Runnable
{	  
	private native void _initialize(long handle);
	private native void _transfer(long handle) throws MorenaException;

	ICACamera(String description, long handle)
	{
		super(description, handle);
		_initialize(handle);
	}

	public void run() {
		try {
			_transfer(handle);
		}
		catch (MorenaException err) {
			transferDoneListener.transferFailed(err.getErrorCode(), err.getMessage());
		}
		catch (Throwable err) {
			transferDoneListener.transferFailed(-1, err.toString());
		}
	}

	@Override
	public void startTransfer(TransferDoneListener listener) throws Exception {
		super.startTransfer(listener);
		new Thread(this).start();
	}	
}
