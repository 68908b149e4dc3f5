/*
 * Loads tab-separated cells into an HBase table, then prints each string the ColumnValueProtocol
 * endpoint returns from every region, then scans every version of every row and passes the rows to
 * Output.print. If the table is absent, it is created with each family the cells name. The whole
 * cell file is read before any HBase call, so a new table's families come from the same lines that
 * are written.
 */
import adriver.rd.hbase.Output;
import adriver.rd.hbase.coprocessors.endpoints.protocols.ColumnValueProtocol;
import adriver.rd.hbase.uidFormat;
import adriver.rd.util.fastSplit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Example client: loads CELLS_FILE into TABLE, prints what ColumnValueProtocol.getData returns from
 * every region, then writes the whole table through Output.print.
 * CELLS_FILE holds one cell a line: uid, family, qualifier, timestamp and value, split by tabs.
 */
public class ColumnValueExample {
	public static void main(String[] args) throws Throwable {
		if (args.length != 6) {
			System.err.println("usage: TABLE CELLS_FILE FAMILY QUALIFIER OP VALUE");
			System.exit(2);
		}
		String table = args[0];
		// These locals are final so the anonymous Batch.Call below can capture them.
		final String family = args[2], qualifier = args[3], value = args[5];
		// Enum.valueOf needs an exact constant name such as GREATER. Any other text throws
		// IllegalArgumentException before the file or the table is touched.
		final CompareFilter.CompareOp op = CompareFilter.CompareOp.valueOf(args[4]);

		List<ArrayList<String>> cells = new ArrayList<ArrayList<String>>();
		BufferedReader in = new BufferedReader(new FileReader(args[1]));
		for (String line; (line = in.readLine()) != null;)
			if (line.length() > 0)
				cells.add(fastSplit.split(line, '\t'));
		in.close();

		Configuration conf = HBaseConfiguration.create();
		HBaseAdmin admin = new HBaseAdmin(conf);
		if (!admin.tableExists(table)) {
			HTableDescriptor desc = new HTableDescriptor(table);
			for (ArrayList<String> c : cells)
				if (!desc.hasFamily(Bytes.toBytes(c.get(1))))
					desc.addFamily(new HColumnDescriptor(c.get(1)).setMaxVersions(Integer.MAX_VALUE));
			admin.createTable(desc);
		}
		admin.close();

		HTable t = new HTable(conf, table);
		for (ArrayList<String> c : cells) {
			// A line "300\tsi\ta.ru\t2000\t7" becomes row key "044.300", column si:a.ru, timestamp
			// 2000 and value "7".
			Put p = new Put(uidFormat.toHbaseKey(c.get(0)));
			p.add(Bytes.toBytes(c.get(1)), Bytes.toBytes(c.get(2)), Long.parseLong(c.get(3)),
					Bytes.toBytes(c.get(4)));
			t.put(p);
		}

		// Null start and end keys run the call on every region of the table, and the map holds one
		// result set for each region.
		Map<byte[], HashSet<String>> found = t.coprocessorExec(ColumnValueProtocol.class, null, null,
				new Batch.Call<ColumnValueProtocol, HashSet<String>>() {
					public HashSet<String> call(ColumnValueProtocol endpoint) throws IOException {
						return endpoint.getData(family, qualifier, op, value);
					}
				});
		for (HashSet<String> region : found.values())
			for (String s : region)
				System.out.println(s);

		Scan s = new Scan();
		// With no argument, the scan returns every stored version, not only the newest.
		s.setMaxVersions();
		ResultScanner scanner = t.getScanner(s);
		List<Result> results = new ArrayList<Result>();
		for (Result r : scanner)
			results.add(r);
		scanner.close();
		t.close();
		Output.print(new BufferedWriter(new OutputStreamWriter(System.out)), table,
				results.toArray(new Result[results.size()]));
	}
}
