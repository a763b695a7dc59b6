/*
 * Runs the TWAIN manager against the stub surrogate in a fixed order: listing, init, a flatbed
 * scan, feeder scans, a failing source and finally close. The device file is rewritten and TWAIN
 * mode is set before each test, so a test that changes the file does not affect the next one.
 */
package eu.almevik.morena.twain;

import static org.junit.jupiter.api.Assertions.*;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;
import eu.almevik.morena.Stubs;
import eu.almevik.morena.wia.SupportedPropertyValues;
import eu.almevik.morena.wia.WIAConstants;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TwainManagerTest
{
	@BeforeEach
	void devices() throws Exception {
		// The empty line and the type 2 camera are not listed, so index 0 is Stub Scanner and
		// index 1 is Second Scanner with id 3.
		Stubs.devices("1;1;Stub Scanner", "", "2;2;Stub Camera", "3;1;Second Scanner");
		Configuration.setMode(Configuration.MODE_TWAIN_ENABLED);
	}

	private static TwainScanner scanner(int index) {
		Manager manager = Manager.getInstance();
		assertTrue(manager.available());
		return (TwainScanner)manager.listDevices().get(index);
	}

	@Test
	@Order(1)
	void listsTheScannersOfTheSurrogate() {
		Manager manager = Manager.getInstance();
		assertSame(TwainManager.INSTANCE, manager);
		assertTrue(manager.available());
		List<Device> devices = manager.listDevices();
		assertEquals("[Stub Scanner, Second Scanner]", devices.toString());
		// A second listing must not add duplicates.
		assertEquals(2, manager.listDevices().size());
	}

	@Test
	@Order(2)
	void initReadsUnitsResolutionAndSupportedValues() throws Exception {
		TwainScanner scanner = scanner(0);
		scanner.init();
		assertEquals(1, scanner.getFlatbedFunctionalUnit());
		assertEquals(2, scanner.getFeederFunctionalUnit());
		assertTrue(scanner.isDuplexSupported());
		assertFalse(scanner.isDuplexEnabled());
		assertEquals(150, scanner.getResolution());
		// By the Scanner mode rule, a positive mode means colour.
		assertEquals(8, scanner.getMode());
		assertEquals(Arrays.asList(75, 150, 300), scanner.getPropertyValues(WIAConstants.WIA_IPS_XRES).getList());
		SupportedPropertyValues brightness = scanner.getPropertyValues(WIAConstants.WIA_IPS_BRIGHTNESS);
		assertEquals(-1000, brightness.getMinValue());
		assertEquals(1000, brightness.getMaxValue());
	}

	@Test
	@Order(3)
	void flatbedScanPushesModeResolutionAndFrame() throws Exception {
		TwainScanner scanner = scanner(0);
		scanner.init();
		scanner.setMode(-8);
		scanner.setResolution(100);
		scanner.setFrame(0, 0, 200, 100);
		// With the DELETE policy the file exists while the listener runs and is gone afterwards,
		// as the two asserts below check.
		Configuration.setDeletePolicy(Configuration.DELETE_POLICY.DELETE);
		Stubs.Transfers transfers = new Stubs.Transfers();
		scanner.startTransfer(transfers, scanner.getFlatbedFunctionalUnit());
		transfers.await(1);
		transfers.assertPage(0, 200, 100, 8);
		assertTrue(transfers.existed.get(0));
		assertFalse(transfers.files.get(0).exists());
	}

	@Test
	@Order(4)
	void feederAfterFlatbedGivesThePageCountTwiceWithDuplex() throws Exception {
		TwainScanner scanner = scanner(1);
		scanner.init();
		scanner.setPgcount(2);
		Stubs.Transfers transfers = new Stubs.Transfers();
		scanner.startTransfer(transfers, scanner.getFeederFunctionalUnit());
		// A page count of 2 yields two pages; with duplex enabled, the same feeder transfer yields
		// four.
		transfers.await(2);
		scanner.setDuplexEnabled(true);
		transfers = new Stubs.Transfers();
		scanner.startTransfer(transfers, scanner.getFeederFunctionalUnit());
		transfers.await(4);
		assertTrue(transfers.failures.isEmpty());
	}

	@Test
	@Order(5)
	void selectingAnUnknownSourceFailsTheTransfer() throws Exception {
		TwainScanner scanner = scanner(1);
		// Rewriting the file after listing leaves source 3 unknown to the surrogate, so the
		// transfer reports failure code 65535.
		Stubs.devices("1;1;Stub Scanner");
		Stubs.Transfers transfers = new Stubs.Transfers();
		scanner.startTransfer(transfers);
		transfers.await(1);
		assertEquals("65535 [source 3 not found]", transfers.failures.get(0));
	}

	@Test
	@Order(6)
	void closeQuitsTheSurrogate() throws Exception {
		scanner(0);
		TwainManager.INSTANCE.close();
		// Gives the surrogate time to quit before a write is tried.
		Thread.sleep(1000);
		assertThrows(Exception.class, () -> TwainManager.writeCommand(TwainConstants.CMD_LIST));
		// a command waiting for the closed surrogate gets its error, and an allowed empty answer
		// is no success when the command cannot be written
		long start = System.currentTimeMillis();
		// The error must come back within 5 seconds rather than after a long wait for an answer.
		assertEquals(TwainConstants.IERR_CODE_TWAIN_PROCESS_CLOSED,
				TwainManager.sendCommand(TwainConstants.CMD_QUIT, false).getErrorMessages().get(0).getErrorCode());
		assertTrue(System.currentTimeMillis() - start < 5000);
		// Even with an empty answer allowed, a command that cannot be written is not OK.
		assertFalse(TwainManager.sendCommand(TwainConstants.CMD_LIST, true).isOK());
	}
}
