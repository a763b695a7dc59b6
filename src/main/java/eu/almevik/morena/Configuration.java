/*
 * Holds process-wide static settings that devices read when they act: a mode bit set, poll time,
 * log level, dialog class, writable check, transfer mode, delete policy and an init/property bit
 * set. It also keeps a table of regular expressions that classifies device type strings as
 * scanners or not. Setters overwrite values without checking them, and readers such as DeviceBase
 * look them up on each call, so a change affects later calls.
 */
package eu.almevik.morena;

import eu.almevik.morena.ui.ScannerUIDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Configuration
{
	/**
	 * Maps a regex to whether matching device types are scanners; it stays null until the first
	 * addDeviceType call, so isScanner returns its default until then.
	 */
	private static Map<String, Boolean> deviceTypes = null;

	public static final int MODE_NATIVE_UI        = 1;
	public static final int MODE_WIA1_POLL_ENABLED  = 2;
	public static final int MODE_TWAIN_ENABLED    = 4;
	
	public static final int TRANSFER_MODE_NATIVE = 0;
	public static final int TRANSFER_MODE_FILE   = 1;
	public static final int TRANSFER_MODE_MEM    = 2;

	/**
	 * Bit set of the MODE_ constants; for example 5 (1 | 4) enables both the native UI and TWAIN.
	 */
	private static int mode = 0;
	private static long pollTime = 5000;
	private static Level logLevel = Level.INFO;
	private static Class<? extends DeviceUIDialog> scannerUIClazz = ScannerUIDialog.class;
	private static boolean checkWriteable = true;
	private static int transferMode = TRANSFER_MODE_FILE;
	private static DELETE_POLICY deletePolicy = DELETE_POLICY.DELETE_ON_EXIT;
	
	public static final int INIT_MODE_MASK = 1;
	public static final int PROP_MODE_MASK = 2;

	public static final int PROP_MODE_STANDARD = 0;
	public static final int PROP_MODE_DELAYED  = 1;

	private static int initPropSetMode = PROP_MODE_STANDARD;

	public static DELETE_POLICY getDeletePolicy() {
		return deletePolicy;
	}

	public static void setDeletePolicy(DELETE_POLICY deletePolicy) {
		Configuration.deletePolicy = deletePolicy;
	}

	/**
	 * Registering the same regex again replaces its earlier flag.
	 */
	public static void addDeviceType(String regexp, boolean scanner) {
		if (deviceTypes == null) {
			deviceTypes = new HashMap<String, Boolean>();
		}
		deviceTypes.put(regexp, scanner);
	}
	
	public static boolean isScanner(String type, boolean defaultValue) { 
		if (deviceTypes != null) {
			// HashMap order is not fixed, so when several patterns match, which flag is returned
			// is unspecified; a null type throws NullPointerException once any pattern exists.
			for (String regex : deviceTypes.keySet()) {
				// The whole type must match: "scan.*" matches "scanner", but "scan" does not.
				if (type.matches(regex)) {
					return deviceTypes.get(regex);
				}
			}
		}
		return defaultValue;
	}

	public static int getMode() {
		return mode;
	}

	public static void setMode(int mode) {
		Configuration.mode = mode;
	}

	public static boolean isNativeUIEnabled() {
		return (mode & MODE_NATIVE_UI) > 0;
	}

	public static boolean isTwainEnabled() {
		return (mode & MODE_TWAIN_ENABLED) > 0;
	}

	public static long getPollTime() {
		return pollTime;
	}

	public static void setPollTime(long pollTime) {
		Configuration.pollTime = pollTime;
	}
	
	public static void setLogLevel(Level level) {
		logLevel = level;
		// Also applies the level to the "morena" logger, so logging output changes right away and
		// not only the stored value.
		Logger.getLogger("morena").setLevel(level);
	}
	
	public static Level getLogLevel() {
		return logLevel;
	}
	
	public static Class<? extends DeviceUIDialog> getScannerUIClass() {
		return scannerUIClazz;
	}

	public static void setScannerUIClass(Class<? extends DeviceUIDialog> clazz) {
		Configuration.scannerUIClazz = clazz;
	}

	public static boolean checkWriteable() {
		return checkWriteable;
	}
	
	public static void setCheckWriteable(boolean check) {
		Configuration.checkWriteable = check;
	}
	
	public static boolean isInitModeDelayed() {
		return (initPropSetMode & INIT_MODE_MASK) > 0;
	}

	public static boolean isPropSetModeDelayed() {
		return (initPropSetMode & PROP_MODE_MASK) > 0;
	}
	
	/**
	 * The argument is tested against INIT_MODE_MASK and PROP_MODE_MASK as bits: 3 delays both, and
	 * PROP_MODE_DELAYED (1) sets only the init bit.
	 */
	public static void setPropertyMode(int mode) {
		Configuration.initPropSetMode = mode;
	}
	
	/**
	 * With TRANSFER_MODE_MEM (2), both this and isNativeTransferMode return false.
	 */
	public static boolean isFileTransferMode() {
		return Configuration.transferMode == TRANSFER_MODE_FILE;
	}

	public static boolean isNativeTransferMode() {
		return Configuration.transferMode == TRANSFER_MODE_NATIVE;
	}

	public static void setTransferMode(int mode) {
		Configuration.transferMode = mode;
	}

	/**
	 * Read by fireTransferDone: LEAVE keeps the file, DELETE_ON_EXIT removes it when the JVM
	 * exits, and DELETE removes it as soon as the listener returns.
	 */
	public static enum DELETE_POLICY {
		LEAVE, 
		DELETE_ON_EXIT, 
		DELETE
	};
}
