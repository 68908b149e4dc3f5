/*
 * Checks that fastSplit.split keeps empty fields, including the trailing one that String.split
 * would drop, and returns an empty list for empty input.
 */
package adriver.rd.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class fastSplitTest {
	@Test
	public void keepsEmptyFields() {
		assertEquals(Arrays.asList("a", "", "b", ""), fastSplit.split("a..b.", '.'));
		assertEquals(Arrays.asList("044", "300"), fastSplit.split("044.300", '.'));
		assertEquals(Arrays.asList(), fastSplit.split("", '.'));
	}
}
