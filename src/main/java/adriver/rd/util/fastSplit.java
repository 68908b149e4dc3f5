/*
 * Splits a string on one character and keeps empty pieces, including a trailing one, so "a..b."
 * gives ["a", "", "b", ""] and "" gives an empty list.
 */
package adriver.rd.util;

import java.util.ArrayList;

public class fastSplit {
	public static ArrayList<String> split(String s, char d) {
		char[] c = s.toCharArray();
		ArrayList<String> tmp = new ArrayList<String>();
		int index = 0;
		int i;
		int l = c.length;
		if (l <= 0)
			return tmp;
		for (i = 0; i < l; i++) {
			if (c[i] == d) {
				tmp.add(s.substring(index, i));
				index = i + 1;
			}
		}
		if (c[i - 1] != d)
			tmp.add(s.substring(index));
		if (c[l - 1] == d)
			tmp.add("");
		return tmp;
	}
}
