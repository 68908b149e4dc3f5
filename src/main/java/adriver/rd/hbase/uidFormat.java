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
    long aleph = UID%256;
    // zero-padded to three digits
    String UGstr = (aleph<10) ? ("00" + aleph) : ((aleph < 100) ? ("0" + aleph) : "" + aleph);
    return Bytes.toBytes(UGstr+"."+u);
  }


}
