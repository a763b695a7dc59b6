package eu.almevik.morena.wia;

import eu.almevik.morena.DeviceBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the WIA devices: the device ID and the item tree the native side reports.
 *
 */
public class WIADevice extends DeviceBase implements WIAConstants
{
    String UID;
    boolean available;
    WIAItem root;
    List<WIAItem> items = new ArrayList<WIAItem>();

    /**
     * Release the native device structure
     */
    private native void _release(long handle);

    WIADevice(String name, String UID)
    {
        // Handle 0 means there is no native structure yet.
        super(name, 0);
        this.UID = UID;
    }

    void release()
    {
        // Zeroing after the call makes a second release a no-op.
        if (handle != 0)
        {
            _release(handle);
            handle = 0;
        }
    }
}
