package eu.almevik.morena;

/**
 * Receives the devices that are connected or disconnected.
 *
 */
public interface DeviceListChangeListener
{
	/**
	 * Called when a device appears
	 * @param device the new device
	 */
	public void deviceConnected(Device device);

	/**
	 * Called when a device disappears
	 * @param device the removed device
	 */
	public void deviceDisconnected(Device device);
}
