/*
 * Checks that device type patterns added to Configuration override the default passed to isScanner
 * only when they match the whole name, so "Scanner 2" keeps its default.
 */
package eu.almevik.morena;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConfigurationTest
{
	@Test
	void deviceTypesOverrideTheDefaultOnlyOnAWholeMatch() {
		assertTrue(Configuration.isScanner("Canon Camera", true));
		Configuration.addDeviceType(".*Camera.*", true);
		Configuration.addDeviceType("Scanner", false);
		assertTrue(Configuration.isScanner("Canon Camera", false));
		assertFalse(Configuration.isScanner("Scanner", true));
		assertTrue(Configuration.isScanner("Scanner 2", true));
	}
}
