/*
 * Ordered tests share the Manager singleton and the two devices set once in devices(). Each later
 * test inherits state from the earlier ones, such as mode -8 and resolution 300. The listener
 * records the names of connected devices, which the first test checks.
 */
package eu.almevik.morena.wia;

import static org.junit.jupiter.api.Assertions.*;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.DeviceListChangeListener;
import eu.almevik.morena.Manager;
import eu.almevik.morena.Stubs;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WIAManagerTest
{
    /**
     * Static because it is filled from the BeforeAll hook and read by an instance test.
     */
    static final List<String> connected = new Vector<String>();

    @BeforeAll
    static void devices() throws Exception
    {
        Stubs.devices("1;1;Stub Scanner", "2;2;Stub Camera");
        Manager.getInstance().addDeviceListChangeListener(new DeviceListChangeListener()
        {
            public void deviceConnected(Device device)
            {
                connected.add(device.toString());
            }

            public void deviceDisconnected(Device device)
            {
            }
        });
    }

    /**
     * Index 0 is the scanner, as listsScannersAndCameras asserts.
     */
    static WIAScanner scanner()
    {
        return (WIAScanner)Manager.getInstance().listDevices().get(0);
    }

    @Test
    @Order(1)
    void listsScannersAndCameras()
    {
        Manager manager = Manager.getInstance();
        assertSame(WIAManager.INSTANCE, manager);
        assertTrue(manager.available());
        List<Device> devices = manager.listDevices();
        assertEquals(2, devices.size());
        assertTrue(devices.get(0) instanceof WIAScanner);
        assertTrue(devices.get(1) instanceof WIACamera);
        // By the time the devices are listed, the listener has seen both of them, in list order.
        assertEquals(Arrays.asList("Stub Scanner", "Stub Camera"), connected);
        assertEquals(2, WIAManager.getVersion());
    }

    @Test
    @Order(2)
    void scannerReadsItsItemsAndScansTheFrame() throws Exception
    {
        WIAScanner scanner = scanner();
        // Mode 8 and resolution 150 are the defaults before anything is set.
        assertEquals(8, scanner.getMode());
        assertEquals(150, scanner.getResolution());
        assertEquals(Arrays.asList(-1, -8, 8), scanner.getSupportedModes());
        assertEquals(Arrays.asList(75, 150, 300), scanner.getSupportedResolutions());
        // Under version 2 the flatbed is unit 0 and the feeder is unit 1, while the WIA 1 test
        // sees 2 and 1.
        assertEquals(0, scanner.getFlatbedFunctionalUnit());
        assertEquals(1, scanner.getFeederFunctionalUnit());
        // Property 4103 is read-only, and Order 3 relies on this.
        assertFalse(scanner.getPropertyValues(4103).isWritable());
        scanner.setMode(-8);
        scanner.setResolution(300);
        // The delivered page is 300 by 200 at 8 bits, so the last two arguments act as width and
        // height, and mode -8 gives 8-bit gray.
        scanner.setFrame(10, 20, 300, 200);
        Stubs.Transfers transfers = new Stubs.Transfers();
        scanner.startTransfer(transfers, scanner.getFlatbedFunctionalUnit());
        transfers.await(1);
        transfers.assertPage(0, 300, 200, 8);
    }

    @Test
    @Order(3)
    void readOnlyDataTypeIsSentOnlyWithoutTheWritableCheck() throws Exception
    {
        WIAScanner scanner = scanner();
        // With the writable check off, the transfer writes the read-only 4103 and fails, whereas
        // with the check on, as in Order 2, the write is skipped. The check is reset before the
        // assertions so that later tests run with it on.
        Configuration.setCheckWriteable(false);
        Stubs.Transfers transfers = new Stubs.Transfers();
        scanner.startTransfer(transfers, scanner.getFlatbedFunctionalUnit());
        transfers.await(1);
        Configuration.setCheckWriteable(true);
        assertTrue(transfers.files.isEmpty());
        assertTrue(transfers.failures.get(0).contains("property 4103 is read-only"), transfers.failures.toString());
    }

    @Test
    @Order(4)
    void feederGivesThePageCountOrRunsOut() throws Exception
    {
        WIAScanner scanner = scanner();
        // A frame of -1 in every position clears the frame left by Order 2.
        scanner.setFrame(-1, -1, -1, -1);
        scanner.setPgcount(2);
        Stubs.Transfers transfers = new Stubs.Transfers();
        scanner.startTransfer(transfers, scanner.getFeederFunctionalUnit());
        // A page count of 2 yields two results, both pages, with no failure.
        transfers.await(2);
        assertTrue(transfers.failures.isEmpty());
        scanner.setPgcount(0);
        transfers = new Stubs.Transfers();
        scanner.startTransfer(transfers, scanner.getFeederFunctionalUnit());
        // A page count of 0 feeds until the feeder runs out, so await counts files and failures
        // together: 3 pages plus 1 failure makes 4.
        transfers.await(4);
        assertEquals(3, transfers.files.size());
        assertEquals("0 feeder empty", transfers.failures.get(0));
    }

    @Test
    @Order(5)
    void cameraTransfersOnePicture() throws Exception
    {
        Stubs.Transfers transfers = new Stubs.Transfers();
        // The camera at index 1 transfers without a functional unit and gives one 320 by 240 page
        // at 24 bits.
        Manager.getInstance().listDevices().get(1).startTransfer(transfers);
        transfers.await(1);
        transfers.assertPage(0, 320, 240, 24);
    }

    @Test
    @Order(6)
    void deviceTypesReclassifyTheCameraOnTheNextListing()
    {
        Manager manager = Manager.getInstance();
        // The device types take effect only on the next listing after close, so the camera name
        // matching ".*Camera.*" comes back as a WIAScanner. This test runs last because it changes
        // what index 1 is.
        manager.close();
        Configuration.addDeviceType(".*Camera.*", true);
        assertTrue(manager.listDevices().get(1) instanceof WIAScanner);
    }
}
