package eu.almevik.morena.ica;

import eu.almevik.morena.DeviceBase;

/**
 * Base of the ICA devices, known by the native handle.
 *
 */
public class ICADevice extends DeviceBase
{
	/**
	 * Package-private: only the ICA classes create devices, each with its native handle.
	 */
	ICADevice(String description, long handle)
	{
		super(description, handle);
	}
}
