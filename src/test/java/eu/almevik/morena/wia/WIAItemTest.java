/*
 * Checks that WIAItem derives its supported modes from a Depth property and reports its category
 * and root state.
 */
package eu.almevik.morena.wia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class WIAItemTest
{
    @Test
    void modesComeFromTheDepthsAsInitMapsThem()
    {
        WIAItem item = new WIAItem("Flatbed", WIAItem.CATEGORY_FLATBED, 0x3);
        assertTrue(item.getSupportedModes().isEmpty());
        // The depths 1, 8 and 24 come back as the modes -1, -8 and 8.
        item.addProperty(4104, "Depth", true, 24, 0x23, new int[] {3, 24, 1, 8, 24});
        assertEquals(Arrays.asList(-1, -8, 8), item.getSupportedModes());
        // No resolution property was added, so 6147 has no values.
        assertTrue(item.getSupportedValues(6147).isEmpty());
    }

    @Test
    void categoriesAndRoot()
    {
        // Category 0 makes an item the root, which is neither flatbed nor feeder.
        WIAItem root = new WIAItem("Root", 0, 0xC);
        WIAItem feeder = new WIAItem("Feeder", WIAItem.CATEGORY_FEEDER, 0x3);
        assertTrue(root.isRoot());
        assertFalse(root.isFlatbed() || root.isFeeder());
        assertFalse(feeder.isRoot());
        assertTrue(feeder.isFeeder());
        assertFalse(feeder.isFlatbed());
    }
}
