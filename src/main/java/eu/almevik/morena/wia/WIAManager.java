package eu.almevik.morena.wia;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;

import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Manager is intermediate class between Java subsystem and C++ one using native calls
 * by implementing WIA 1.0 as well as WIA 2.0 versions
 */
public class WIAManager extends Manager implements Runnable
{
    // Pointer to object
    private long handle = 0;
    /**
     * Set in available()'s finally block even if initialization failed, so native initialization
     * is tried only once. After that, availability depends only on handle != 0.
     */
    private boolean isInitialized = false;

    // Local vars
    private List<Device> devices = new Vector<Device>();
    /**
     * Filled from Configuration on the first available() call. Until then isNativeUIEnabled() and
     * isPollEnabled() return false.
     */
    private static int mode = 0;
    /**
     * WIA API version, set by the native side when it initializes.
     */
    private static int wiaver;

    public static final WIAManager INSTANCE = new WIAManager();

    /* ----------------------------- Native interface --------------------------- */

    /**
     * Initialize device manager object
     */
    private native long _initialize(int mode, boolean debug) throws Exception;

    /**
     * Release device manager object
     */
    private native void _release() throws Exception;

    /**
     * Poll the native devices list, reporting found devices through add.
     */
	private native synchronized void _poll();

	/* -------------------------- Poller interface ------------------------------ */

    private Thread poll = null;

    /**
     * Poll for devices every 3 seconds and fire connect when detected
     */
    @Override
    public synchronized void run()
    {
        // wait() releases this monitor for up to 3 s, letting synchronized listDevices() calls
        // from other threads run between polls. The loop ends only on an exception such as an
        // interrupt.
        debug("Poll thread started");
        try
        {
            while (true)
            {
                wait(3000L);
                listDevices();
            }
        } catch (Exception e) {
            debug("Poll thread finished: "+e.toString());
        }
    }

    /* ----------------------------- Internal methods ----------------------------- */

    /**
     * Adds device to local list after appearance. Called from _poll
     * @param uid unique ID
     * @param type device type
     * @param name device name
     */
    private void add(String uid, int type, String name)
    {
        // Called from _poll during listDevices(). A known UID is only marked present again, so
        // connect is fired once per device.
        for (Device device: devices)
        {
            if (((WIADevice)device).UID.equals(uid))
            {
                ((WIADevice)device).available = true;
                return;
            }
        }
        // Type bit 0x01 is passed to Configuration as the scanner hint. Anything not classed as a
        // scanner becomes a WIACamera.
        boolean isScanner = Configuration.isScanner(name, (type & 0x01) != 0);
        WIADevice device = isScanner ? new WIAScanner(name, uid) : new WIACamera(name, uid);
        devices.add(device);
        fireDeviceConnected(device);
        Manager.debug("Adding device "+uid+" \""+name+"\" Type="+Integer.toHexString(type));
	}

	/**
	 * Removes device when disconnect happens.
	 * @param UID device unique ID
     * @param name device name
	 */
    private void remove(String UID, String name)
    {
        for (Device device : devices)
        {
            if ( ((WIADevice) device).UID.equals(UID) )
            {
                // Returning right after removing matters, because continuing to iterate the Vector
                // after remove() would throw ConcurrentModificationException.
                devices.remove(device);
                debug("Removing device " + UID + " \"" + name);
                ((WIADevice) device).release();
                fireDeviceDisconnected(device);
                return;
            }
        }
    }

    /* ---------------------------- Device Manager interface -------------------------- */

    private WIAManager() {}

    /**
     * Finalize DeviceManager object
     */
    @Override
    public synchronized void close()
    {
        if (isInitialized)
        {
            try
            {
                // The poll thread can only be waiting on this monitor: it ends when close returns,
                // and the next available() starts a new one.
                if (poll != null)
                {
                    poll.interrupt();
                }
                // Any exception during release is swallowed. In that case isInitialized stays
                // true.
                for (Device device : devices)
                {
                    ((WIADevice)device).release();
                }
                devices.clear();
                _release();
                isInitialized = false;
            }
            catch (Exception e) {}
        }
        Manager.debug("WIA"+getVersion()+" closed.");
    }

    /**
     * Polls for WIA devices if enabled and
     * returns list of available devices
     */
    @Override
    public synchronized List<Device> listDevices()
    {
        if (available())
        {
            // Mark and sweep: every device is cleared, _poll() re-marks present ones through
            // add(), and the rest are removed. Removals are collected first because remove()
            // changes devices.
            if (isPollEnabled() || ((getVersion() == 1) && isNativeUIEnabled()) )
            {
                for (Device device: devices)
                {
                    ((WIADevice)device).available = false;
                }
                _poll();
                List<Device> toRemove = new Vector<Device>();
                for (Device device: devices)
                {
                    if (! ((WIADevice)device).available )
                        toRemove.add(device);
                }
                for (Device device: toRemove)
                {
                    remove(((WIADevice)device).UID,device.toString());
                }
            }
            // Returns the live list, not a copy. Null means WIA could not be initialized.
            return devices;
        }
        return null;
    }

    /**
     * True if WIA Manager object was successfully initialized
     * @return
     */
    @Override
    public boolean available()
    {
        if (! isInitialized)
        {
            try {
                mode = Configuration.getMode();
                debug("Initializing WIA"+getVersion()+" ...");
                handle = _initialize(mode, Configuration.getLogLevel().equals(Level.ALL));
                if (isPollEnabled())
                {
                    // Daemon, so the poller never keeps the JVM alive.
                    poll = new Thread(this, "WIA device tree scanner");
                    poll.setDaemon(true);
                    poll.start();
                }
            } catch (Throwable e)
            { }
            finally
            {
                isInitialized = true;
            }
        }
        return handle != 0;
    }

    public String toString()
    {
        return "WIA";
    }

    /**
     * Returns used API version
     * @return API version
     */
    public static int getVersion()
    {
        return wiaver;
    }

    /**
     * Returns flag of using native UI
     * @return true - if scanner native UI should be used on Desktop module
     */
    public static boolean isNativeUIEnabled()
    {
        return (mode & Configuration.MODE_NATIVE_UI) > 0;
    }

    /**
     * Returns flag of using device polling
     * @return true - if available devices list should be always updated via polling thread
     */
    public static boolean isPollEnabled()
    {
        // Polling needs WIA version 1 and mode bit 2. The native UI uses mode bit 1.
        return (getVersion() == 1) && ((mode & Configuration.MODE_WIA1_POLL_ENABLED) > 0);
    }
}
