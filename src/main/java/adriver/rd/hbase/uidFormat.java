package adriver.rd.hbase;

import org.apache.hadoop.hbase.util.Bytes;

public class uidFormat {
  /**
   * Converts user id with prefix to HBase key (byte[])
   * @param u - AD.uid
   *
   * */

  public static byte[] toHbaseKey(String u){
    long UID = Long.valueOf(u);
    // The prefix is uid mod 256, zero-padded, so uid 300 gives key "044.300".
    long prefix = UID%256;
    // zero-padded to three digits
    String UGstr = (prefix<10) ? ("00" + prefix) : ((prefix < 100) ? ("0" + prefix) : "" + prefix);
    return Bytes.toBytes(UGstr+"."+u);
  }


}
