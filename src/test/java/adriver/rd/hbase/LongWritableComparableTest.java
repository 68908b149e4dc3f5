/*
 * Checks that both LongWritableComparable classes, each built from the text "42" and from the long
 * 42, make ValueFilter order cells by numeric value. The check runs on the filter directly and
 * again after the filter has gone through a Scan's Writable round trip.
 */
package adriver.rd.hbase;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.ValueFilter;
import org.apache.hadoop.hbase.filter.WritableByteArrayComparable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Writables;
import org.junit.Test;

/** Both copies of the comparator, each built from decimal text and from a Long. */
public class LongWritableComparableTest {
	private static final String[] CELLS = { "41", "42", "100", "x" };

	/**
	 * Wraps each CELLS value in a cell at row "044.300", column si:a.ru, timestamp 1. Returns the
	 * values the filter includes, in CELLS order, as a list string such as "[41]".
	 */
	private static String passing(Filter filter) {
		List<String> passed = new ArrayList<String>();
		for (String v : CELLS) {
			KeyValue kv = new KeyValue(Bytes.toBytes("044.300"), Bytes.toBytes("si"), Bytes.toBytes("a.ru"),
					1L, Bytes.toBytes(v));
			if (filter.filterKeyValue(kv) == Filter.ReturnCode.INCLUDE)
				passed.add(v);
		}
		return passed.toString();
	}

	@Test
	public void valueFilterComparesCellsAsLongs() throws Exception {
		WritableByteArrayComparable[] comparators = {
				new adriver.rd.hbase.filter.LongWritableComparable(Bytes.toBytes("42")),
				new adriver.rd.hbase.filter.LongWritableComparable(42L),
				new adriver.rd.hbase.comparator.LongWritableComparable(Bytes.toBytes("42")),
				new adriver.rd.hbase.comparator.LongWritableComparable(42L) };
		for (WritableByteArrayComparable c : comparators) {
			assertEquals("[41]", passing(new ValueFilter(CompareOp.LESS, c)));
			assertEquals("[42]", passing(new ValueFilter(CompareOp.EQUAL, c)));
			// "100" is above 42 as a number though below it as text; "x" ranks above any number
			assertEquals("[100, x]", passing(new ValueFilter(CompareOp.GREATER, c)));

			// as a client's scan sends it to a region server
			Scan scan = new Scan();
			scan.setFilter(new ValueFilter(CompareOp.GREATER, c));
			// Writing the scan to bytes and reading it back rebuilds the filter and its comparator
			// from their serialized form, so these assertions fail if the comparator's write and
			// read disagree.
			Scan received = (Scan) Writables.getWritable(Writables.getBytes(scan), new Scan());
			assertEquals("[100, x]", passing(received.getFilter()));
		}
	}
}
