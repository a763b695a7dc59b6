/*
 * Runs WIA version 1 in polling mode, where the listener receives connect and disconnect events as
 * Stubs.devices changes the device list. The tests share one event queue, and because the version
 * and mode are read once, both are set in the BeforeAll hook before the Manager is first used.
 */
package eu.almevik.morena.wia;

import static org.junit.jupiter.api.Assertions.*;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.DeviceListChangeListener;
import eu.almevik.morena.Manager;
import eu.almevik.morena.Stubs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * WIA 1 with polling: its own JVM, since the version and the mode are read once.
 */
class WIAPollTest
{
    /**
     * A blocking queue lets the tests wait, with a timeout, for events delivered from another
     * thread.
     */
    static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    @BeforeAll
    static void wia1() throws Exception
    {
        // The version property and mode must be set before any Manager use.
        System.setProperty("stub.wia.version", "1");
        Configuration.setMode(Configuration.MODE_WIA1_POLL_ENABLED);
        Stubs.devices("1;1;Stub Scanner", "2;2;Stub Camera");
        Manager.getInstance().addDeviceListChangeListener(new DeviceListChangeListener()
        {
            public void deviceConnected(Device device)
            {
                events.add("+" + device);
            }

            public void deviceDisconnected(Device device)
            {
                events.add("-" + device);
            }
        });
        assertTrue(Manager.getInstance().available());
    }

    @Test
    void pollingFiresDisconnectAndConnect() throws Exception
    {
        // poll returns null when nothing arrives within the timeout, and that fails assertEquals.
        assertEquals("+Stub Scanner", events.poll(1, TimeUnit.SECONDS));
        assertEquals("+Stub Camera", events.poll(1, TimeUnit.SECONDS));
        Stubs.devices("1;1;Stub Scanner");
        // Eight seconds allows the poller to notice that device 2 has been removed.
        assertEquals("-Stub Camera", events.poll(8, TimeUnit.SECONDS));
        // Device 3 is new, so only "+New Scanner" is fired, and the list then holds two devices.
        Stubs.devices("1;1;Stub Scanner", "3;1;New Scanner");
        assertEquals("+New Scanner", events.poll(8, TimeUnit.SECONDS));
        assertEquals(2, Manager.getInstance().listDevices().size());
    }

    @Test
    void closeStopsThePollingUntilTheManagerIsUsedAgain() throws Exception
    {
        Manager.getInstance().close();
        events.clear();
        // No event for four seconds after close shows that polling stopped, and listDevices still
        // works afterwards.
        assertNull(events.poll(4, TimeUnit.SECONDS));
        assertFalse(Manager.getInstance().listDevices().isEmpty());
    }

    @Test
    void wia1ScannerHasFixedUnitsAndDuplex() throws Exception
    {
        WIAScanner scanner = (WIAScanner)Manager.getInstance().listDevices().get(0);
        // WIA 1 uses fixed units: flatbed 2 and feeder 1.
        assertEquals(2, scanner.getFlatbedFunctionalUnit());
        assertEquals(1, scanner.getFeederFunctionalUnit());
        assertTrue(scanner.isDuplexSupported());
        assertEquals(1, WIAManager.getVersion());
        scanner.setPgcount(1);
        // One sheet with duplex on gives two pages, and the second page, at index 1, is 300 by 450
        // at 24 bits.
        scanner.setDuplexEnabled(true);
        Stubs.Transfers transfers = new Stubs.Transfers();
        scanner.startTransfer(transfers, scanner.getFeederFunctionalUnit());
        transfers.await(2);
        transfers.assertPage(1, 300, 450, 24);
    }
}
