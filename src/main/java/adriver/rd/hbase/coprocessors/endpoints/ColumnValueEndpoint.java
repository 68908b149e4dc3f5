/*
 * A region-side endpoint that scans one column across all stored versions and keeps only cells
 * whose value passes a numeric comparison with the given number. Matching entries come back as
 * distinct "uid*value*timestamp" strings. Each uid is the text after the first '.' in the row key,
 * split out with fastSplit.
 */
package adriver.rd.hbase.coprocessors.endpoints;

import adriver.rd.hbase.coprocessors.endpoints.protocols.ColumnValueProtocol;
import adriver.rd.hbase.filter.LongWritableComparable;
import adriver.rd.util.fastSplit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.BaseEndpointCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.ValueFilter;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;

public class ColumnValueEndpoint extends BaseEndpointCoprocessor implements
		ColumnValueProtocol {
	@Override
	public HashSet<String> getData(String columnFam, String column,
			CompareFilter.CompareOp Oper, String value) throws IOException {
		HashSet<String> data = new HashSet<String>();
		byte[] family = Bytes.toBytes(columnFam);
		byte[] qualifier = Bytes.toBytes(column);

		Scan s = new Scan();
		s.addColumn(family, qualifier);
		// With no argument every version is read, so each version of a cell yields its own entry,
		// told apart by timestamp.
		s.setMaxVersions();
		s.setLoadColumnFamiliesOnDemand(true);
		
		// The value must be decimal text, because the comparator parses it on each comparison.
		Filter filter=new ValueFilter(Oper,new LongWritableComparable(Bytes.toBytes(value)));
	 
		s.setFilter(filter);
		s.setCacheBlocks(false);
		s.setCaching(500);
		s.setBatch(100);

		RegionCoprocessorEnvironment environment = (RegionCoprocessorEnvironment) getEnvironment();
		RegionScanner scanner = environment.getRegion().getScanner(s);
		try {
			List<KeyValue> curVals = new ArrayList<KeyValue>();
			boolean done = false;
			while (true) {
				curVals.clear();
				// With a limit of 1 each call fills at most one KeyValue; the return value says
				// whether more remain.
				done = scanner.next(curVals, 1);
				for (KeyValue pair : curVals) {
					// The uid is the text after the first '.' in the row. A row without '.' throws
					// IndexOutOfBoundsException, which is rethrown.
					byte[] buffer = pair.getBuffer();
					//row:type.uid
					String uid=fastSplit.split(
							Bytes.toString(buffer,pair.getRowOffset(),pair.getRowLength()), '.').get(1);
					// A value that is not decimal text throws NumberFormatException here, which
					// stops the loop.
					Long v=Long.valueOf(Bytes.toString(buffer,pair.getValueOffset(),pair.getValueLength()));
					Long ts=pair.getTimestamp();
					// The set drops repeated triples; uid "42", value 7 and timestamp 1000 give
					// "42*7*1000".
					data.add(uid+"*"+v+"*"+ts);
				}
				// The batch from the last call has already been added before this exit.
				if (!done)
					break;
			}
		} catch(NumberFormatException e1){
			// a non-numeric value ends the scan; what was collected so far is returned
		}
		catch (Throwable e) {
			throw e;
		} finally {
			// Closing in finally releases the region scanner on every exit path, including the
			// early NumberFormatException exit.
			scanner.close();
		}
		return data;
	}

}
