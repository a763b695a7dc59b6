/*
 * Shares state and behaviour for concrete devices: the native handle, description, functional
 * unit, output file name and the last TransferDoneListener. startTransfer(listener, unit) only
 * records these values; subclasses start the real transfer and report through fireTransferDone or
 * fireTransferFailed, which apply the delete policy and swallow exceptions. setupDevice returns
 * early in native UI mode, can run a delayed init, and otherwise shows a dialog built reflectively
 * from the configured class.
 */
package eu.almevik.morena;

import eu.almevik.morena.Configuration.DELETE_POLICY;

import java.io.File;
import java.lang.reflect.Method;

/**
 * 
 * Base implementation of {@linkplain Device} shared by the platform specific devices.
 *
 */
public class DeviceBase implements Device
{
	/**
	 * Default base name copied into each instance's fileName.
	 */
	protected static String FILE_NAME = "morena_img";
	
	/**
	 * Resolved once, when the class loads, under the JVM temp directory; the static block creates
	 * it and ignores a failed mkdirs.
	 */
	protected final static String IMAGE_DIR = new File(Version.TMP_DIR, "morena_images").getAbsolutePath();
	
	static {
		// ensure that image dir is created
		new File(IMAGE_DIR).mkdirs();
	}

	protected TransferDoneListener transferDoneListener;
	protected String description;
	protected long handle;
	protected int functionalUnit;

	protected String fileName; 
	
	protected DeviceBase(String description, long handle)
	{
		this.description = description;
		this.handle = handle;
		this.functionalUnit = 0; 
		this.fileName = FILE_NAME; 
	}

	protected void fireTransferDone(String filename) {
		try {
			File file = new File(filename);
			if (file.exists()) {
				Manager.debug("* file transfered -> " + filename);
				// The listener runs before any deletion so it can still read the file; under
				// DELETE the file is gone once it returns. Without a prior startTransfer the
				// listener is null, and the resulting exception is caught below.
				transferDoneListener.transferDone(file);
				DELETE_POLICY p = Configuration.getDeletePolicy();
				if (p == DELETE_POLICY.DELETE_ON_EXIT) {
					file.deleteOnExit();
				}
				else if (p == DELETE_POLICY.DELETE) {
					file.delete();
				}
			}
			else {
				Manager.trace("filename \""+filename+"\" does not exists (ignored)");
			}
		}
		catch (Throwable err) {
			// Errors, including those thrown by the listener, are printed rather than propagated,
			// so the calling thread continues.
			err.printStackTrace();
		}
	}

	protected void fireTransferFailed(int errorCode, String message) {
		try {
			// Error code 0 is logged as an empty feeder, but the listener still receives
			// transferFailed.
			Manager.debug(errorCode == 0 ? "* feeder empty" : "* transfer failed - " + message);
			transferDoneListener.transferFailed(errorCode, message);
		}
		catch (Throwable err) {
			err.printStackTrace();
		}
	}

	/**
	 * @inheritDoc
	 */
	public void init() throws Exception {
		// nothing to do.
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean setupDevice(Object parent)
	{
		// In native UI mode it returns true with no init and no dialog.
		if (Configuration.isNativeUIEnabled()) {
			return true;
		}

		// With delayed init, init runs here instead, and a failure makes setup return false.
		if (Configuration.isInitModeDelayed()) {
			try {
				init();
			}
			catch (Exception err) {
				Manager.error("Error while initializing device: " + description, err);
				return false;
			}
		}

		// create the device dialog instance
		DeviceUIDialog dialog = null;
		try {
			Class<? extends DeviceUIDialog> clazz = Configuration.getScannerUIClass();
			if (clazz != null) {
				// The dialog class needs a public static createDeviceUI(Object, Device), since it
				// is invoked with a null target; if that fails, the error is logged and setup
				// still returns true.
				Method m = clazz.getMethod("createDeviceUI", Object.class, Device.class);
				dialog = (DeviceUIDialog)m.invoke(null, parent, this);
			}
		}
		catch (Throwable err) {
			StringBuilder sb = new StringBuilder(1024);
			for (StackTraceElement ste : err.getStackTrace()) {
				sb.append(ste.toString()).append("\n\t\t");
			}
			Manager.error("ERROR: Device dialog cannot be created : \n" + err + "\n\t\t" + sb);
		}

		// open it if not null
		boolean retcode = true;
		if (dialog != null) {
			retcode = dialog.display();
			// Disposed after display whatever the result was.
			dialog.dispose();
		}
		return retcode;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void startTransfer(TransferDoneListener listener) throws Exception
	{
		startTransfer(listener, functionalUnit);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void startTransfer() throws Exception {
		// Reuses the listener and functional unit from the earlier call.
		if (transferDoneListener == null) {
			throw new Exception("No previous call of startTransfer(): parameters not available");
		}
		startTransfer(transferDoneListener, functionalUnit);		
	}

	
	/**
	 * Only records the parameters; overriding subclasses call this first and then start the
	 * transfer.
	 */
	public void startTransfer(TransferDoneListener listener, int functionUnit) throws Exception {
		transferDoneListener = listener;
		this.functionalUnit  = functionUnit;
	}
	
	public int getFunctionalUnit() {
		return functionalUnit;
	}

	public void setFunctionalUnit(int functionalUnit) {
		this.functionalUnit = functionalUnit;
	}

	/**
	 * @inheritDoc
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @inheritDoc
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public String toString()
	{
		return description;
	}
}
