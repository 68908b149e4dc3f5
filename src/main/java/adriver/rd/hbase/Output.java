/*
 * Turns arrays of HBase row results into star-separated text lines on a BufferedWriter, with one
 * branch per table name; any other table name writes nothing. Every method takes the uid as the
 * second '.'-separated piece of the row key, the shape toHbaseKey builds from a zero-padded
 * prefix, a dot and the id. The print methods dump cells nearly as stored. The countInterestGeo
 * methods first map each uid to its latest geo qualifier, then fold runs of cells that share
 * family and qualifier into scored lines. BOUND is read only by the MainTest4 branches, for dotted
 * qualifiers.
 */
package adriver.rd.hbase;

import adriver.rd.util.fastSplit;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class Output {
	// timestamps older than this get interest "1" in MainTest4 output
	public static Long BOUND;

	/**
	 * first default method of making strings for different results
	 **/

	public static void print(BufferedWriter out, String tableName,
			Result[] results) throws IOException {
		// One line per cell: uid*timestamp*family*qualifier*value. A row that throws
		// NullPointerException is abandoned at that point, and the lines already written for it
		// stay in the output.
		if (tableName.equals("AdSeine")) {
			for (Result result : results) {
				String uid = Bytes.toString(result.getRow());
				try {
					// For a key such as 057.12345 this yields 12345.
					uid = fastSplit.split(uid, '.').get(1);
					for (KeyValue kv : result.list()) {
						long ts = kv.getTimestamp();
						String fam = Bytes.toString(kv.getFamily());
						String q = Bytes.toString(kv.getQualifier());
						String v = Bytes.toString(kv.getValue());
						out.write(uid + "*" + ts + "*" + fam + "*"
								+ q + "*" + v + "\n");
					}
				}
				// In case we've got NPE
				catch (NullPointerException e) {
				}
			}
			// Flushed once per call, after all rows rather than per line.
			out.flush();
			return;
		}
		if (tableName.equals("MainTest4")) {
			for (Result result : results) {

				try {
					String uid = Bytes.toString(result.getRow());
					uid = fastSplit.split(uid, '.').get(1);

					for (KeyValue x : result.raw()) {
						String q = Bytes.toString(x.getQualifier());

						// Qualifiers are sorted by content: '@' first, then '.', and anything else
						// writes its stored value.
						if (q.indexOf("@") >= 0) { // email
							long ts = x.getTimestamp();
							// The timestamp is divided by 1000, so millisecond HBase timestamps
							// come out in seconds; the interest field is fixed at 1.
							out.write(uid + "*" + q + "*" + 1 + "*" + (ts / 1000) + "\n");
						} else if (q.indexOf(".") >= 0) { // domain, source or interested document
							long ts = x.getTimestamp();
							String ist;
							// A dotted qualifier holds name*interest; for example.com*3 the line
							// carries example.com and 3.
							ArrayList<String> tmp2 = fastSplit.split(q, '*');
							ist = tmp2.get(1);
							// Cells older than BOUND get interest 1 whatever their stored level;
							// with BOUND = 5000, a cell at ts 4000 writes example.com*1.
							if (ts < BOUND)
								ist = "1";
							out.write(uid + "*" + tmp2.get(0) + "*" + ist + "*"
									+ (ts / 1000) + "\n");
						} else {
							String v = Bytes.toString(x.getValue());
							out.write(uid + "*" + q + "*" + v + "\n");
						}

					}
				}
				// In case we've got NPE
				catch (NullPointerException e) {
					// Unlike the AdSeine branch, a failed row is reported on stderr with its raw
					// key.
					System.err.println(e + " for uid" + Bytes.toString(result.getRow()));
				}
			}
			out.flush();
			return;
		}
	}

	/**
	 * also writes uid's action time and user type
	 **/

	public static void print(BufferedWriter out, String tableName,
			Result[] results, HashMap<String, Long> uidActionTime, int uType) throws IOException {
		if (tableName.equals("AdSeine")) {
			for (Result result : results) {
				String uid = Bytes.toString(result.getRow());
				try {
					uid = fastSplit.split(uid, '.').get(1);
					// Uids absent from uidActionTime get action time 0. This header line comes
					// before the row's cell lines, and uType is the same for the whole batch.
					Long ActionTime = (uidActionTime.containsKey(uid)) ? uidActionTime.get(uid) : 0;
					out.write(uid + "*" + ActionTime + "*lead*" + uType + "\n");
					for (KeyValue kv : result.list()) {
						long ts = kv.getTimestamp();
						String fam = Bytes.toString(kv.getFamily());
						String q = Bytes.toString(kv.getQualifier());
						String v = Bytes.toString(kv.getValue());
						out.write(uid + "*" + ts + "*" + fam + "*"
								+ q + "*" + v + "\n");
					}
				}
				// At case we've got NullPointerException
				catch (NullPointerException e) {
				}
			}
			out.flush();
			return;
		}
		if (tableName.equals("MainTest4")) {
			for (Result result : results) {
				try {
					String uid = Bytes.toString(result.getRow());
					uid = fastSplit.split(uid, '.').get(1);
					for (KeyValue x : result.raw()) {
						String q = Bytes.toString(x.getQualifier());
						if (q.indexOf("@") >= 0) { // email
							long ts = x.getTimestamp();
							out.write(uid + "*" + q + "*" + 1 + "*" + (ts / 1000) + "\n");
						} else if (q.indexOf(".") >= 0) { // domain, source or interested document
							long ts = x.getTimestamp();
							// Here the split is a regex on a literal '*', and no timestamp is
							// written. The array is edited in place when the cell is older than
							// BOUND.
							String [] tmp2 = q.split("\\*");
							if (ts < BOUND) {
								tmp2[1] = "1";
							}
							out.write(uid + "*" + tmp2[0] + "*" + tmp2[1]
									+ "\n");
						} else {
							String v = Bytes.toString(x.getValue());
							out.write(uid + "*" + q + "*" + v + "\n");
						}
					}
				}
				// In case we've got NPE
				catch (NullPointerException e) {
					System.err.println(e + " for uid" + Bytes.toString(result.getRow()));
				}
			}
			out.flush();
			return;
		}
	}

	/**
	 * countInterestGeo(out, "AdSeine", results, resultsGeo, SiteLevels75, SiteLevels25, Leads, uidActionTime, uType)
	 * counts users interest per domain by interest levels 25 and 75
	 * takes uid's geo idx from the entry with max ts in the geo results
	 * writes uid's action time and user type
	 * leads are written with interest 4
	 * 'si' counts are grouped into 6h intervals
	 **/

	public static void countInterestGeo(BufferedWriter out, String tableName,
			Result[] results, Result[] resultsGeo, HashMap<String, Integer> SiteLevels75,
			HashMap<String, Integer> SiteLevels25, HashMap<String, String> Leads, HashMap<String, Long> uidActionTime, 
			int uType) throws IOException {
		if (tableName.equals("AdSeine")) {
			HashMap<String, Integer> geoMap = new HashMap<String, Integer>();
			// First pass: map each uid to the qualifier of its geo-family cell with the largest
			// timestamp, or -2 when it has none. Every cell's qualifier is parsed as an int,
			// whatever its family. Because the comparison is strict, equal timestamps keep the
			// first cell seen.
			for (Result result : resultsGeo) {
				String U = Bytes.toString(result.getRow());
				try {
					String uid = fastSplit.split(U, '.').get(1);
					int geo = -2; // unknown geo
					long ts, lastTs = 0L;
					for (KeyValue kv : result.list()) {
						String fam = Bytes.toString(kv.getFamily());
						ts = kv.getTimestamp();
						int q = Integer.valueOf(Bytes.toString(kv.getQualifier()));
						if (fam.equals("geo") && (lastTs < ts)) {
							geo = q;
							lastTs = ts;
						}	
					}
					geoMap.put(uid, geo);
				}
				// At case we've got NullPointerException
				catch (NullPointerException e) {
					// A failed row never reaches geoMap, so its uid later gets geo -2.
					System.err.println(e + " uid: " + U);
				}
			}
			// Second pass: cells are walked in the order Result.list gives. A run of cells sharing
			// family and qualifier forms a group, whose counters are flushed when the next group
			// starts and once more after the loop.
			for (Result result : results) {
				String U = Bytes.toString(result.getRow());
				try {
					String uid = fastSplit.split(U, '.').get(1);
					// These sentinels make the first cell of every row open a group. Nothing is
					// flushed then, because all counters start empty, but the geo and lead header
					// lines are written.
					String previousQ = "-1";
					String prUid = "-1";
					long ts, prTs = -1L, firstTs = -1L;
					String prFam = "-1";
					int SiteCounter = 0;
					int sqCounter = 0;
					boolean Lead = false;
					String LeadDom = "";
					int quartile75, quartile25, interest;
					for (KeyValue kv : result.list()) {
						ts = kv.getTimestamp();
						String fam = Bytes.toString(kv.getFamily());
						String q = Bytes.toString(kv.getQualifier());
						String v = Bytes.toString(kv.getValue());
						// Group boundary: the previous group is flushed. At most one of the si, sq
						// or lead outputs is written, in that priority.
						if ((!previousQ.equals(q)) || !fam.equals(prFam) || !uid.equals(prUid)) {
							if (SiteCounter > 0) {
								// An si sum of at least the 75 level (29 if the domain is not
								// listed) scores 3. A sum of at least the 25 level (4 by default)
								// scores 2, and a smaller sum is dropped; for example, a sum of 10
								// with no listed levels scores 2.
								quartile75 = (SiteLevels75.containsKey(previousQ)) ? SiteLevels75.get(previousQ) : 29;
								if (SiteCounter >= quartile75) {
									interest = 3;
									out.write(prUid + "*" + firstTs + "*" + prFam + "*" + previousQ + "*" + interest + "\n");
								} else {
									quartile25 = (SiteLevels25.containsKey(previousQ)) ? SiteLevels25.get(previousQ) : 4;
									if (SiteCounter >= quartile25) {
										interest = 2;
										out.write(prUid + "*" + firstTs + "*" + prFam + "*" + previousQ + "*" + interest + "\n");
									}
								}
							} else if (sqCounter > 0) {
								out.write(prUid + "*" + firstTs + "*" + prFam + "*" + previousQ + "*" + sqCounter + "\n");
							} else if (Lead) {
								out.write(prUid + "*" + firstTs  + "*" + "si" + "*" + LeadDom + "*4" + "\n");
							}
							// Within one Result the uid never changes, so this fires once per row,
							// at its first cell.
							if (!uid.equals(prUid)) {
								int geo = (geoMap.containsKey(uid)) ? geoMap.get(uid) : -2;
								Long ActionTime = (uidActionTime.containsKey(uid)) ? uidActionTime.get(uid) : 0;
								out.write(uid + "*" + ActionTime + "*" + "geo" + "*" + geo + "\n");
								out.write(uid + "*" + ActionTime + "*" + "lead" + "*" + uType + "\n");
							}
							// firstTs marks the first cell of the current window and becomes the
							// timestamp of the flushed line.
							SiteCounter = 0;
							sqCounter = 0;
							previousQ = q;
							prUid = uid;
							prFam = fam;
							prTs = ts;
							firstTs = ts;
							Lead = false;
							LeadDom = "";
						}
						//Counting 'si' types by 6-hours intervals
						if (fam.equals("si")) {							
							// A cell joins the window while prTs minus its timestamp is at most
							// 21600000 ms (6 hours). For cells at 20h, 17h, 12h and 0h, the 3h and
							// 5h gaps share one window, and the 12h gap closes it. The gap is
							// measured from the previous cell, so a window can span more than 6
							// hours, and a newer cell always joins.
							if ( (prTs - ts) <= 21600000L ) {
									SiteCounter += Integer.parseInt(v);
									prTs = ts;
							} else {
								// A closing window is scored with the same levels as a group
								// flush, so one group can emit several si lines, each stamped with
								// its own firstTs.
								if (SiteCounter > 0) {
									quartile75 = (SiteLevels75.containsKey(previousQ)) ? SiteLevels75.get(previousQ) : 29;
									if (SiteCounter >= quartile75) {
										interest = 3;
										out.write(uid + "*" + firstTs + "*" + fam + "*" + q + "*" + interest + "\n");
									} else {
										quartile25 = (SiteLevels25.containsKey(previousQ)) ? SiteLevels25.get(previousQ) : 4;
										if (SiteCounter >= quartile25) {
											interest = 2;
											out.write(uid + "*" + firstTs + "*" + fam + "*" + q + "*" + interest + "\n");
										}
									}	
								}
								// The cell that broke the chain starts the next window.
								SiteCounter = Integer.parseInt(v);
								prTs = ts;
								firstTs = ts;
							}
						}
						else if (fam.equals("sq")) sqCounter += Integer.parseInt(v);
						else if (fam.equals("sz")) {
							// An sz cell whose qualifier is a key of Leads marks the group as a
							// lead. The mapped domain is what gets written, under family si with
							// interest 4.
							if (Leads.containsKey(q)) {
								Lead = true;
								LeadDom = Leads.get(q);
							}
						}
					}
					// Flush the row's last group. For sq and lead groups, prTs is set only at the
					// boundary, so it equals firstTs here.
					if (SiteCounter > 0) {
						quartile75 = (SiteLevels75.containsKey(previousQ)) ? SiteLevels75.get(previousQ) : 29;
						if (SiteCounter >= quartile75) {
							interest = 3;
							out.write(prUid + "*" + firstTs + "*" + prFam + "*" + previousQ + "*" + interest + "\n");
						} else {
							quartile25 = (SiteLevels25.containsKey(previousQ)) ? SiteLevels25.get(previousQ) : 4;
							if (SiteCounter >= quartile25) {
								interest = 2;
								out.write(prUid + "*" + firstTs + "*" + prFam + "*" + previousQ + "*" + interest + "\n");
							}
						}
					} else if (sqCounter > 0) {
						out.write(prUid + "*" + prTs + "*" + prFam + "*" + previousQ + "*" + sqCounter + "\n");
					} else if (Lead) {
						out.write(prUid + "*" + prTs  + "*" + "si" + "*" + LeadDom + "*4" + "\n");
					}
				}
				// At case we've got NullPointerException
				catch (NullPointerException e) {
					System.err.println(e + " uid: " + U);
				}
			}
			out.flush();
			return;
		}
	}

	/**
	 * countInterestGeo(out, "AdSeine", results, resultsGeo, SiteLevel0, Leads,  uidActionTime, uType)
	 * counts users interest per domain by SiteLevel0
	 * takes uid's geo idx from the entry with max ts in the geo results
	 * writes uid's action time and user type
	 * leads are written with interest 10^6
	 * 'si' counts are grouped into 6h intervals
	 **/

	public static void countInterestGeo(BufferedWriter out, String tableName,
			Result[] results, Result[] resultsGeo, int SiteLevel0, HashMap<String, String> Leads, HashMap<String, Long> uidActionTime, int uType)
					throws IOException {
		if (tableName.equals("AdSeine")) {
			// geoMap is built exactly as in the other countInterestGeo: latest geo qualifier per
			// uid, with -2 by default.
			HashMap<String, Integer> geoMap = new HashMap<String, Integer>();
			for (Result result : resultsGeo) {
				String U = Bytes.toString(result.getRow());
				try {
					String uid = fastSplit.split(U, '.').get(1);
					int geo = -2; // unknown geo
					long ts, lastTs = 0L;
					for (KeyValue kv : result.list()) {
						String fam = Bytes.toString(kv.getFamily());
						ts = kv.getTimestamp();
						int q = Integer.valueOf(Bytes.toString(kv.getQualifier()));
						if (fam.equals("geo") && (lastTs < ts)) {
							geo = q;
							lastTs = ts;
						}	
					}
					geoMap.put(uid, geo);
				}
				// At case we've got NullPointerException
				catch (NullPointerException e) {
					System.err.println(e + " uid: " + U);
				}
			}
			for (Result result : results) {
				String U = Bytes.toString(result.getRow());
				try {
					String uid = fastSplit.split(U, '.').get(1);
					String previousQ = "-1";
					String prUid = "-1";
					long ts, prTs = -1L, firstTs = -1L;
					String prFam = "-1";
					int SiteCounter = 0;
					int sqCounter = 0;
					boolean Lead = false;
					String LeadDom = "";
					int interest;
					for (KeyValue kv : result.list()) {
						ts = kv.getTimestamp();
						String fam = Bytes.toString(kv.getFamily());
						String q = Bytes.toString(kv.getQualifier());
						String v = Bytes.toString(kv.getValue());
						if ((!previousQ.equals(q)) || !fam.equals(prFam) || !uid.equals(prUid)) {
							// Here the raw si sum is the interest, written once it reaches
							// SiteLevel0. With SiteLevel0 = 5, a sum of 7 writes 7 and a sum of 3
							// is dropped. A SiteLevel0 of 0 or less makes this branch match every
							// group, with sum 0 included.
							if (SiteCounter >= SiteLevel0) {
								interest = SiteCounter;
								out.write(prUid + "*" + firstTs + "*" + prFam + "*" + previousQ + "*" + interest + "\n");
							} else if (sqCounter > 0) {
								out.write(prUid + "*" + firstTs + "*" + prFam + "*" + previousQ + "*" + sqCounter + "\n");
							} else if (Lead) {
								// Leads get the fixed interest 1000000 instead of 4.
								out.write(prUid + "*" + firstTs  + "*" + "si" + "*" + LeadDom + "*1000000" + "\n");
							}
							if (!uid.equals(prUid)) {
								int geo = (geoMap.containsKey(uid)) ? geoMap.get(uid) : -2;
								Long ActionTime = (uidActionTime.containsKey(uid)) ? uidActionTime.get(uid) : 0;
								out.write(uid + "*" + ActionTime + "*" + "geo" + "*" + geo + "\n");
								out.write(uid + "*" + ActionTime + "*" + "lead" + "*" + uType + "\n");
							}
							SiteCounter = 0;
							sqCounter = 0;
							previousQ = q;
							prUid = uid;
							prFam = fam;
							prTs = ts;
							firstTs = ts;
							Lead = false;
							LeadDom = "";
						}
						//Counting 'si' types by 6-hours intervals
						if (fam.equals("si")) {							
							if ( (prTs - ts) <= 21600000L ) {
									SiteCounter += Integer.parseInt(v);
									prTs = ts;
							} else {
								// A closed window is written with its own sum when that sum
								// reaches SiteLevel0, and the breaking cell starts the next
								// window.
								if (SiteCounter >= SiteLevel0) {
									interest = SiteCounter;
									out.write(uid + "*" + firstTs + "*" + fam + "*" + q + "*" + interest + "\n");
								}	
								SiteCounter = Integer.parseInt(v);
								prTs = ts;
								firstTs = ts;
							}
						}
						else if (fam.equals("sq")) sqCounter += Integer.parseInt(v);
						else if (fam.equals("sz")) {
							if (Leads.containsKey(q)) {
								Lead = true;
								LeadDom = Leads.get(q);
							}
						}
					}
					// The last group is flushed by the same rules; sq and lead lines use prTs,
					// which equals firstTs for those groups.
					if (SiteCounter >= SiteLevel0) {
						interest = SiteCounter;
						out.write(prUid + "*" + firstTs + "*" + prFam + "*" + previousQ + "*" + interest + "\n");
					} else if (sqCounter > 0) {
						out.write(prUid + "*" + prTs + "*" + prFam + "*" + previousQ + "*" + sqCounter + "\n");
					} else if (Lead) {
						out.write(prUid + "*" + prTs  + "*" + "si" + "*" + LeadDom + "*1000000" + "\n");
					}
				}
				// At case we've got NullPointerException
				catch (NullPointerException e) {
					System.err.println(e + " uid: " + U);
				}
			}
			out.flush();
			return;
		}
	}
}
