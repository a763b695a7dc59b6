/*
 * Wraps a camera device. Construction obtains a native handle from its UID. startTransfer runs the
 * superclass setup and then starts the native transfer on a new thread. Transfer failures go to
 * the listener instead of being thrown.
 */
package eu.almevik.morena.wia;

import eu.almevik.morena.Camera;
import eu.almevik.morena.Configuration;
import eu.almevik.morena.Manager;
import eu.almevik.morena.MorenaException;
import eu.almevik.morena.TransferDoneListener;

public class WIACamera extends WIADevice implements Camera, Runnable
{
    /**
     * Initialize device structure
     * @param UID device unique ID
     * @throws Exception 
     */
    private native long _initialize(String UID) throws Exception;

    private native void _transfer(long handle, boolean nativeUI) throws MorenaException;

    /* ------------------ Camera interface --------------------- */

	WIACamera(String name, String UID)
	{
		super(name, UID);
        try
        {
            this.handle = _initialize(UID);
        } catch (Exception e)
        {
            Manager.error("Error while initializing scanner: "+name, e);
        }
		// Set after the catch, so the camera counts as available even when native initialization
		// failed.
		available = true;
	}

    /* -------------------- Runnable interface ------------------- */

    protected void transfer()
    {
        try
        {
            _transfer(handle, Configuration.isNativeUIEnabled());
        }
        catch (MorenaException e)
        {
            // Errors from the native side keep their own code; any other Throwable is reported
            // with code -1.
            transferDoneListener.transferFailed(e.getErrorCode(), e.getMessage());
        }
        catch (Throwable e)
        {
            transferDoneListener.transferFailed(-1, e.toString());
        }
    }

    @Override
    public void run()
    {
        transfer();
    }

    /* ------------------- TransferrableDevice interface -------------------- */

    @Override
    public void startTransfer(TransferDoneListener listener) throws Exception
    {
        // If the superclass setup throws, no transfer thread is started.
        super.startTransfer(listener);
        // Each call starts its own thread and returns at once.
        new Thread(this).start();
    }
}
