package eu.almevik.morena;

import eu.almevik.morena.ica.ICAManager;
import eu.almevik.morena.twain.TwainManager;
import eu.almevik.morena.wia.WIAManager;

import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the device managers: finds the devices of one back end, tells the listeners about
 * connected and disconnected devices, and logs to the "morena" logger.
 *
 */
public abstract class Manager implements Version
{
	/**
	 * Must stay above the static block, which logs through it; static initializers run in textual
	 * order.
	 */
	private static final Logger logger = Logger.getLogger("morena");

	static {
		// The native bridge serves WIA and ICA; TWAIN works without it.
		try {
			System.loadLibrary("imaging");
		}
		catch (Throwable err) {
			// Logged rather than rethrown, so the class still loads and the TWAIN manager stays
			// usable.
			error("Native library cannot be loaded: " + err);
		}
	}

	/**
	 * A Vector, so listeners can be added from any thread.
	 */
	private List<DeviceListChangeListener> listeners = new Vector<DeviceListChangeListener>();

	/**
	 * Returns the manager of this platform: ICA on Mac OS, TWAIN when it is enabled in the
	 * Configuration, WIA otherwise.
	 */
	public static Manager getInstance() {
		// Read at each call; Mac OS wins even when TWAIN is enabled.
		if (System.getProperty("os.name").startsWith("Mac")) {
			return ICAManager.INSTANCE;
		}
		if (Configuration.isTwainEnabled()) {
			return TwainManager.INSTANCE;
		}
		return WIAManager.INSTANCE;
	}

	/**
	 * Returns the available devices
	 * @return the device list
	 */
	public abstract List<Device> listDevices();

	/**
	 * Returns whether the back end can be used
	 * @return true - if the back end is available
	 */
	public abstract boolean available();

	/**
	 * Releases the back end
	 */
	public abstract void close();

	public void addDeviceListChangeListener(DeviceListChangeListener listener) {
		listeners.add(listener);
	}

	protected void fireDeviceConnected(Device device) {
		for (DeviceListChangeListener listener : listeners) {
			listener.deviceConnected(device);
		}
	}

	protected void fireDeviceDisconnected(Device device) {
		for (DeviceListChangeListener listener : listeners) {
			listener.deviceDisconnected(device);
		}
	}

	/**
	 * Reads the configured level; the logger's own level is not set here.
	 */
	public static Level getLevel() {
		return Configuration.getLogLevel();
	}

	/**
	 * FINE and FINEST messages appear only if the "morena" logger level allows them.
	 */
	public static void debug(String message) {
		logger.fine(message);
	}

	public static void trace(String message) {
		logger.finest(message);
	}

	public static void info(String message) {
		logger.info(message);
	}

	public static void error(String message) {
		logger.severe(message);
	}

	public static void error(String message, Throwable err) {
		logger.log(Level.SEVERE, message, err);
	}
}
