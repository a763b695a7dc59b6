/*
 * Checks how SupportedPropertyValues reads its int array according to the flag argument. Going by
 * the pairs in these tests, 0x20 is read as a list, 0x10 as a range and 0x40 as a flag set.
 */
package eu.almevik.morena.wia;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SupportedPropertyValuesTest
{
    @Test
    void listLayoutKeepsDefaultAtOneAndEntriesFromTwo()
    {
        // List layout: count 3, default 150, then the entries 75, 150 and 300.
        SupportedPropertyValues list = new SupportedPropertyValues(6147, "X Resolution", true, 150, 0x23, new int[] {3, 150, 75, 150, 300});
        assertEquals(Arrays.asList(75, 150, 300), list.getList());
        assertEquals(150, list.getDefaultValue());
        // bounds come from the entries, not from the count and default before them
        assertEquals(75, list.getMinValue());
        // The array {2, 1, 0, 1} is count 2, default 1 and entries 0 and 1, so the maximum is 1,
        // taken from the entries.
        assertEquals(1, new SupportedPropertyValues(3096, "Pages", false, 0, 0x23, new int[] {2, 1, 0, 1}).getMaxValue());
        assertTrue(list.isWritable());
        assertTrue(list.print().contains("list [75, 150, 300] (150)"), list.print());
    }

    @Test
    void rangeLayoutIsExpandedByStep()
    {
        // Range layout is min, default, max and step: min 100, default 150, max 300 and step 100.
        SupportedPropertyValues range = new SupportedPropertyValues(6154, "Brightness", false, 0, 0x11, new int[] {100, 150, 300, 100});
        // Expanding from 100 by 100 up to 300 gives 100, 200 and 300, so the default 150 need not
        // be in the list.
        assertEquals(Arrays.asList(100, 200, 300), range.getList());
        assertEquals(100, range.getMinValue());
        assertEquals(300, range.getMaxValue());
        assertEquals(150, range.getDefaultValue());
        assertFalse(range.isWritable());
        assertTrue(range.print().endsWith("range from 100 to 300 step 100 (150)"), range.print());
        // a range of one value has no step
        SupportedPropertyValues single = new SupportedPropertyValues(6154, "Brightness", false, 0, 0x11, new int[] {150, 150, 150, 0});
        // A step of 0 with min equal to max must yield the single value, and the preemptive
        // timeout turns an endless expansion into a failure.
        assertEquals(Arrays.asList(150), assertTimeoutPreemptively(Duration.ofSeconds(5), single::getList));
    }

    @Test
    void flagLayoutAndShortArrays()
    {
        // Flag layout is default, then the allowed mask: default 5 and mask 7.
        SupportedPropertyValues flag = new SupportedPropertyValues(3086, "Handling", false, 0, 0x41, new int[] {5, 7});
        assertEquals(5, flag.getDefaultValue());
        // The flag check tests against the default 5 (binary 101), so 4 is set and 2 is not, even
        // though both bits are in the mask 7.
        assertTrue(flag.isFlagSet(4));
        assertFalse(flag.isFlagSet(2));
        assertTrue(flag.print().contains("flag 00000007"), flag.print());
        // a list flag with no room for entries is no list
        SupportedPropertyValues empty = new SupportedPropertyValues(1, "x", false, 0, 0x20, new int[] {0});
        assertTrue(empty.getList().isEmpty());
        assertEquals(0, empty.getDefaultValue());
        assertTrue(empty.print().endsWith("list empty"));
    }
}
