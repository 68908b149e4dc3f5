/*
 * Checks Output's exact text for plain print, for the overloads that add a lead line from an
 * action-time map, and for both countInterestGeo forms, which also take geo rows and lead
 * mappings. Each line starts with the uid and joins its fields with '*'.
 */
package adriver.rd.hbase;

import static org.junit.Assert.assertEquals;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class OutputTest {
	private final StringWriter text = new StringWriter();
	/**
	 * Every print goes through this writer into text. written() reads text and then empties it, so
	 * each assertion sees only the output since the previous one.
	 */
	private final BufferedWriter out = new BufferedWriter(text);

	/** One row of cells given as uid, then family, qualifier, timestamp and value for each cell. */
	private static Result row(String uid, Object... cells) {
		// Integer division drops any trailing cells that have fewer than four values.
		KeyValue[] kvs = new KeyValue[cells.length / 4];
		for (int i = 0; i < kvs.length; i++)
			kvs[i] = new KeyValue(uidFormat.toHbaseKey(uid), Bytes.toBytes((String) cells[4 * i]),
					Bytes.toBytes((String) cells[4 * i + 1]), (Long) cells[4 * i + 2],
					Bytes.toBytes((String) cells[4 * i + 3]));
		return new Result(kvs);
	}

	private String written() {
		String s = text.toString();
		text.getBuffer().setLength(0);
		return s;
	}

	@Test
	public void printAdSeineSkipsEmptyRowsAndUnknownTablesWriteNothing() throws IOException {
		Result[] rs = { row("300", "si", "a.ru", 2000L, "7", "sq", "b.ru", 1000L, "2"), new Result(new KeyValue[0]) };
		Output.print(out, "AdSeine", rs);
		assertEquals("300*2000*si*a.ru*7\n300*1000*sq*b.ru*2\n", written());
		// Only the table name changes here, and an unknown name writes nothing; the flush ensures
		// no buffered line is hidden.
		Output.print(out, "Other", rs);
		out.flush();
		assertEquals("", written());

		HashMap<String, Long> actionTime = new HashMap<String, Long>();
		actionTime.put("300", 55L);
		// Uid 301 has no action time, so its lead line carries 0. The final argument 2 appears as
		// the last field of each lead line.
		Output.print(out, "AdSeine", new Result[] { rs[0], row("301", "si", "c.ru", 3000L, "1") }, actionTime, 2);
		assertEquals("300*55*lead*2\n300*2000*si*a.ru*7\n300*1000*sq*b.ru*2\n"
				+ "301*0*lead*2\n301*3000*si*c.ru*1\n", written());
	}

	@Test
	public void printMainTest4ReplacesInterestBeforeBound() throws IOException {
		// BOUND is static, so this value stays set for later tests in the same JVM.
		Output.BOUND = 2000000L;
		Result[] rs = { row("300", "d", "x@y.ru", 1500000123L, "", "d", "a.ru*3", 3000000L, "",
				"d", "b.ru*2", 1000000L, "", "d", "age", 5L, "30") };
		Output.print(out, "MainTest4", rs);
		// Timestamps print divided by 1000, so 1500000123 becomes 1500000. b.ru at 1000000 lies
		// before BOUND, so its 2 becomes 1, while a.ru at 3000000 keeps 3.
		assertEquals("300*x@y.ru*1*1500000\n300*a.ru*3*3000\n300*b.ru*1*1000\n300*age*30\n", written());
		Output.print(out, "MainTest4", rs, new HashMap<String, Long>(), 1);
		// This overload drops the timestamp from qualifiers that contain '*', but the replacement
		// by 1 still applies.
		assertEquals("300*x@y.ru*1*1500000\n300*a.ru*3\n300*b.ru*1\n300*age*30\n", written());
	}

	@Test
	public void countInterestGeoByLevels() throws IOException {
		Result[] geo = { row("300", "geo", "5", 100L, "", "geo", "7", 200L, "", "geo", "9", 150L, "") };
		Result[] rs = {
				row("300", "si", "a.ru", 30000000L, "3", "si", "a.ru", 29000000L, "2", "si", "a.ru", 5000000L, "4",
						"si", "b.ru", 1000L, "10", "si", "c.ru", 1000L, "3",
						"sq", "d.ru", 2000L, "2", "sq", "d.ru", 1000L, "3", "sz", "lead1", 500L, ""),
				row("301", "sq", "e.ru", 700L, "1") };
		HashMap<String, Integer> levels75 = new HashMap<String, Integer>(), levels25 = new HashMap<String, Integer>();
		levels75.put("a.ru", 5);
		levels25.put("a.ru", 3);
		HashMap<String, String> leads = new HashMap<String, String>();
		leads.put("lead1", "f.ru");
		HashMap<String, Long> actionTime = new HashMap<String, Long>();
		actionTime.put("300", 123L);
		Output.countInterestGeo(out, "AdSeine", rs, geo, levels75, levels25, leads, actionTime, 1);
		// The geo line takes qualifier 7, which has the latest timestamp (200). The sq d.ru
		// versions sum, 2 + 3 = 5, under their newest timestamp 2000. Uid 301 has neither a geo
		// row nor an action time, so it gets geo -2 and time 0.
		assertEquals("300*123*geo*7\n300*123*lead*1\n"
				+ "300*30000000*si*a.ru*3\n" // first 6-hour interval: 5 >= 5
				+ "300*5000000*si*a.ru*2\n" // second interval: 4 >= 3
				+ "300*1000*si*b.ru*2\n" // unlisted domain: 10 >= 4, below 29
				+ "300*2000*sq*d.ru*5\n" // c.ru: 3 is below 4, no line
				+ "300*500*si*f.ru*4\n"
				+ "301*0*geo*-2\n301*0*lead*1\n301*700*sq*e.ru*1\n", written());
	}

	@Test
	public void countInterestGeoBySiteLevel0WritesEachCount() throws IOException {
		Result[] geo = { row("300", "geo", "7", 200L, "") };
		Result[] rs = {
				row("300", "si", "a.ru", 3000L, "2", "si", "a.ru", 2000L, "2", "si", "b.ru", 1000L, "5"),
				row("301", "sq", "c.ru", 700L, "2", "sz", "lead1", 500L, "") };
		HashMap<String, String> leads = new HashMap<String, String>();
		leads.put("lead1", "f.ru");
		HashMap<String, Long> actionTime = new HashMap<String, Long>();
		actionTime.put("301", 9L);
		Output.countInterestGeo(out, "AdSeine", rs, geo, 3, leads, actionTime, 0);
		// With level 0, the two a.ru versions sum to 4 under the newest timestamp 3000. Each lead
		// line carries the final argument, 0.
		assertEquals("300*0*geo*7\n300*0*lead*0\n300*3000*si*a.ru*4\n300*1000*si*b.ru*5\n"
				+ "301*9*geo*-2\n301*9*lead*0\n301*700*sq*c.ru*2\n301*500*si*f.ru*1000000\n", written());
	}
}
