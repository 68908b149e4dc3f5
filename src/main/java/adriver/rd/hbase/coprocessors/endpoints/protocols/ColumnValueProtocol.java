/*
 * Declares the call that clients run on each region: given a family, a qualifier, a comparison
 * operator and a decimal value, it returns the matching entries as strings.
 */
package adriver.rd.hbase.coprocessors.endpoints.protocols;

import java.io.IOException;
import java.util.HashSet;

import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.ipc.CoprocessorProtocol;

public interface ColumnValueProtocol extends CoprocessorProtocol {
	public HashSet<String> getData(String columnFam, String column,
			CompareFilter.CompareOp Oper, String value) throws IOException;
}
