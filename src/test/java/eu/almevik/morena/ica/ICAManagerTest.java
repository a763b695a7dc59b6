/*
 * Tests the ICA manager against two stub devices. It checks that the manager is chosen on Mac OS
 * and lists one scanner and one camera in handle order, returning the same objects on each poll.
 * It also checks that both device types deliver pages.
 */
package eu.almevik.morena.ica;

import static org.junit.jupiter.api.Assertions.*;

import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;
import eu.almevik.morena.Stubs;
import eu.almevik.morena.TransferDoneListener;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ICAManagerTest
{
    @BeforeAll
    static void devices() throws Exception
    {
        Stubs.devices("1;1;Stub Scanner", "2;2;Stub Camera");
    }

    @Test
    void macOsListsScannersAndCamerasOnce()
    {
        String os = System.getProperty("os.name");
        // os.name is restored at once, so only getInstance sees the Mac value.
        System.setProperty("os.name", "Mac OS X");
        Manager manager = Manager.getInstance();
        System.setProperty("os.name", os);
        assertSame(ICAManager.INSTANCE, manager);
        assertTrue(manager.available());
        List<Device> devices = manager.listDevices();
        assertTrue(devices.get(0) instanceof ICAScanner);
        assertTrue(devices.get(1) instanceof ICACamera);
        // Polling again adds nothing, since add skips handles already listed, and the same objects
        // come back.
        assertEquals(devices, manager.listDevices());
        assertSame(devices.get(0), manager.listDevices().get(0));
    }

    @Test
    void scannerScansWithProgress() throws Exception
    {
        ICAScanner scanner = (ICAScanner)ICAManager.INSTANCE.listDevices().get(0);
        assertEquals(Arrays.asList(1, 8, -8), scanner.getSupportedModes());
        assertEquals(Arrays.asList(75, 150, 300), scanner.getSupportedResolutions());
        assertEquals(0, scanner.getFlatbedFunctionalUnit());
        assertEquals(1, scanner.getFeederFunctionalUnit());
        assertTrue(scanner.isDuplexSupported());
        scanner.setMode(-8);
        scanner.setResolution(75);
        Stubs.Transfers transfers = new Stubs.Transfers();
        scanner.startTransfer(transfers, scanner.getFlatbedFunctionalUnit());
        transfers.await(1);
        transfers.assertPage(0, 150, 225, 8);
        // Transfers takes progress reports, and one of them must be 100.
        assertTrue(transfers.progress.contains(100), transfers.progress.toString());
        // a later transfer to a listener that takes no progress, then a cancel
        final List<File> files = new Vector<File>();
        // A plain TransferDoneListener receives no progress reports, yet the scan must still
        // deliver its page.
        scanner.startTransfer(new TransferDoneListener()
        {
            public void transferDone(File file)
            {
                files.add(file);
            }

            public void transferFailed(int code, String message)
            {
            }
        }, scanner.getFlatbedFunctionalUnit());
        scanner.cancelTransfer();
        // Exactly one file is expected even though cancelTransfer follows startTransfer at once.
        assertEquals(1, files.size());
    }

    @Test
    void cameraTransfersOnePicture() throws Exception
    {
        Stubs.Transfers transfers = new Stubs.Transfers();
        // Index 1 is the camera, listed after the scanner; its transfer uses the single-argument
        // form with no functional unit.
        ICAManager.INSTANCE.listDevices().get(1).startTransfer(transfers);
        transfers.await(1);
        transfers.assertPage(0, 320, 240, 24);
    }
}
