package eu.almevik.morena.ica;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Manager is intermediate class between Java subsystem and the native Image Capture one (OSX)
 */
public class ICAManager extends Manager
{
    // Devices by native handle
    private Map<Long, Device> devices = new LinkedHashMap<Long, Device>();

    public static final ICAManager INSTANCE = new ICAManager();

    /**
     * Poll the native devices list, reporting found devices through add.
     */
    private native void _poll();

    private ICAManager() {}

    /**
     * Adds device to local list after appearance. Called from _poll
     * @param handle native device handle
     * @param type device type
     * @param name device name
     */
    private void add(long handle, int type, String name)
    {
        // A device already listed keeps its object.
        if (devices.containsKey(handle))
        {
            return;
        }
        // Type 1 gives a scanner and type 2 a camera, unless the name matches a configured device
        // type.
        boolean isScanner = Configuration.isScanner(name, (type & 0x01) != 0);
        ICADevice device = isScanner ? new ICAScanner(name, handle) : new ICACamera(name, handle);
        // The LinkedHashMap keeps the order devices were first reported, and listDevices returns
        // that order.
        devices.put(handle, device);
        fireDeviceConnected(device);
        Manager.debug("Adding device "+handle+" \""+name+"\" Type="+Integer.toHexString(type));
    }

    @Override
    public synchronized List<Device> listDevices()
    {
        // _poll calls add for each native device, so the map is filled before it is copied.
        _poll();
        return new Vector<Device>(devices.values());
    }

    /**
     * True if the native side answers
     */
    @Override
    public boolean available()
    {
        try
        {
            // This also fills the device list; any Throwable, including a missing native method,
            // counts as unavailable.
            _poll();
            return true;
        }
        catch (Throwable e)
        {
            return false;
        }
    }

    @Override
    public void close()
    {
        // Only forgets the devices; the next poll creates new objects and fires connected events
        // again.
        devices.clear();
    }

    public String toString()
    {
        return "ICA";
    }
}
