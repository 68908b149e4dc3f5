/*
 * Orders cells numerically for HBase value filters. This comparator's bytes and each cell value
 * are both read as decimal text; a non-numeric cell compares as less.
 */
package adriver.rd.hbase.filter;

import org.apache.hadoop.hbase.filter.WritableByteArrayComparable;
import org.apache.hadoop.hbase.util.Bytes;

public class LongWritableComparable extends WritableByteArrayComparable {
	public LongWritableComparable() {
	}

	public LongWritableComparable(byte[] vin) {
		super(vin);
	}

	public LongWritableComparable(Long vin){
		super(Bytes.toBytes(vin.toString()));
	}

	@Override
	public int compareTo(byte[] value, int offset, int length) {
		// Get the values to compare
		byte[] thisVal = getValue();
		long thisLong = Long.valueOf(Bytes.toString(thisVal));
		String value2 = Bytes.toString(value, offset, length);

		try {
			long cmpLong = Long.valueOf(value2);
			if (thisLong == cmpLong) {
				return 0;
			}

			// Equality is handled above, so ">=" acts as ">" here; stored 10 against cell 7 gives
			// 1.
			if (thisLong >= cmpLong) {
				return 1;
			} else {
				return -1;
			}
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
