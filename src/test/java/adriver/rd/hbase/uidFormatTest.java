/*
 * Checks that a row key is the uid mod 256 in three digits, a dot, then the uid; for example, 300
 * gives 044 and 511 gives 255.
 */
package adriver.rd.hbase;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class uidFormatTest {
	@Test
	public void prefixIsUidModulo256ZeroPadded() {
		assertEquals("044.300", Bytes.toString(uidFormat.toHbaseKey("300")));
		assertEquals("005.5", Bytes.toString(uidFormat.toHbaseKey("5")));
		assertEquals("255.511", Bytes.toString(uidFormat.toHbaseKey("511")));
	}
}
