/*
 * Runs ColumnValueEndpoint inside one local region, with no cluster, and checks the
 * "uid*value*timestamp" strings that getData returns for si:a.ru cells greater than 5. The region
 * is created in a temporary folder with the endpoint named in its configuration. It is filled
 * through put, queried through getData, and closed at the end.
 */
package adriver.rd.hbase.coprocessors.endpoints;

import static org.junit.Assert.assertEquals;

import adriver.rd.hbase.coprocessors.endpoints.protocols.ColumnValueProtocol;
import adriver.rd.hbase.uidFormat;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.coprocessor.Exec;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.RegionCoprocessorHost;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ColumnValueEndpointTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static void put(HRegion region, String uid, long ts, String value) throws Exception {
		Put p = new Put(uidFormat.toHbaseKey(uid));
		p.add(Bytes.toBytes("si"), Bytes.toBytes("a.ru"), ts, Bytes.toBytes(value));
		// The b.ru cell, always "99", would pass GREATER 5, so it never appearing in the results
		// shows that only the requested qualifier is read.
		p.add(Bytes.toBytes("si"), Bytes.toBytes("b.ru"), ts, Bytes.toBytes("99"));
		region.put(p);
	}

	/** Calls getData as a client's coprocessorExec reaches the endpoint that the region loaded. */
	private static Object getData(HRegion region, Configuration conf) throws Exception {
		return region.exec(new Exec(conf, uidFormat.toHbaseKey("300"), ColumnValueProtocol.class,
				ColumnValueProtocol.class.getMethod("getData", String.class, String.class, CompareOp.class,
						String.class), new Object[] { "si", "a.ru", CompareOp.GREATER, "5" })).getValue();
	}

	@Test
	public void returnsUidValueTimestampOfMatchingCells() throws Exception {
		Configuration conf = HBaseConfiguration.create();
		// The coprocessor host reads this setting when it is built below, so the setting must be
		// made first.
		conf.set("hbase.coprocessor.region.classes", ColumnValueEndpoint.class.getName());
		HTableDescriptor table = new HTableDescriptor("AdSeine");
		table.addFamily(new HColumnDescriptor("si"));
		HRegion region = HRegion.createHRegion(new HRegionInfo(table.getName()),
				new Path(dir.getRoot().toURI()), conf, table);
		region.setCoprocessorHost(new RegionCoprocessorHost(region, null, conf));
		try {
			put(region, "300", 1000L, "5");
			put(region, "300", 2000L, "7");
			put(region, "302", 1000L, "10");
			// For uid 300, the value 5 does not pass GREATER 5 but the value 7 does.
			assertEquals(new HashSet<String>(Arrays.asList("300*7*2000", "302*10*1000")), getData(region, conf));

			// a non-numeric value passes GREATER and ends the scan with what came before it
			put(region, "301", 1000L, "x");
			// Row key "045.301" sorts between "044.300" and "046.302", so the scan ends before it
			// reaches 302.
			assertEquals(new HashSet<String>(Arrays.asList("300*7*2000")), getData(region, conf));
		} finally {
			// Closing in finally releases the region even when an assertion fails.
			HRegion.closeHRegion(region);
		}
	}
}
