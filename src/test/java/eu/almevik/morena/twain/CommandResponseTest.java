/*
 * Tests how CommandResponse parses the surrogate's text lines: empty answers, error lines, and
 * list or range property values.
 */
package eu.almevik.morena.twain;

import static org.junit.jupiter.api.Assertions.*;

import eu.almevik.morena.MorenaException;
import eu.almevik.morena.wia.SupportedPropertyValues;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CommandResponseTest
{
	@Test
	void emptyResponseIsOkOnlyWhenAllowed() throws Exception {
		// A response built with true counts as OK with no lines; one built with false needs a
		// value line.
		assertTrue(new CommandResponse(true).isOK());
		CommandResponse none = new CommandResponse(false);
		assertFalse(none.isOK());
		assertThrows(Exception.class, none::getIntValue);
		CommandResponse value = new CommandResponse(false);
		value.add("150");
		assertTrue(value.isOK());
		assertEquals(150, value.getIntValue());
	}

	@Test
	void errorLinesFailTheResponseAndCodeOneThrowsAtOnce() throws Exception {
		CommandResponse resp = new CommandResponse(true);
		// The fields after ERRT are the error code, return code, condition code and message, as
		// the asserts below read them.
		resp.add("ERRT;50;1;7;source not found");
		assertFalse(resp.isOK());
		ErrorMessage msg = resp.getErrorMessages().get(0);
		assertEquals(50, msg.getErrorCode());
		assertEquals(1, msg.returnCode);
		assertEquals(7, msg.conditionCode);
		assertEquals("source not found", msg.getErrorMessage());
		// An ERRI line with code 1 throws from add itself instead of being stored.
		MorenaException closed = assertThrows(MorenaException.class, () -> resp.add("ERRI;1;twain surrogate process closed"));
		assertEquals(1, closed.getErrorCode());
		assertEquals("twain surrogate process closed", closed.getMessage());
	}

	@Test
	void errorMessageLayouts() {
		ErrorMessage generic = new ErrorMessage("ERR;something");
		assertEquals(-1, generic.getErrorCode());
		assertEquals("ERR;something", generic.getErrorMessage());
		// An empty code field gives -1 while the later fields still parse.
		ErrorMessage noCode = new ErrorMessage("ERRT;;2;4;text");
		assertEquals(-1, noCode.getErrorCode());
		assertEquals(2, noCode.returnCode);
		// a missing field keeps the whole line as the message
		assertEquals("ERRI;10", new ErrorMessage("ERRI;10").getErrorMessage());
	}

	@Test
	void listAndRangeLines() throws Exception {
		CommandResponse list = new CommandResponse(false);
		// The first number is the default and the rest form the list: default 150, list 75, 150,
		// 300.
		list.add("L;150;75;150;300");
		SupportedPropertyValues res = list.getPropertyValue(6147);
		assertTrue(res.isList());
		assertEquals(Arrays.asList(75, 150, 300), res.getList());
		assertEquals(150, res.getDefaultValue());
		CommandResponse range = new CommandResponse(false);
		// Only the first and third numbers are checked, as the minimum and the maximum.
		range.add("R;-1000;0;1000;1");
		SupportedPropertyValues brightness = range.getPropertyValue(6154);
		assertTrue(brightness.isRange());
		assertEquals(-1000, brightness.getMinValue());
		assertEquals(1000, brightness.getMaxValue());
		assertEquals("Brightness", brightness.print().substring(11, 21));
	}
}
