/*
 * Picks one of three word forms for a count from its last one or two digits; without a Context the
 * resource overload returns an empty string.
 */
package com.calnerel.myex.utils;

import android.content.Context;

/**
 * Phrases Utils
 */
public class PhrasesUtils {
	public static String numerals(Context context, long n, int n_str_res, int g_str_res, int m_str_res ) {
		String res = "";
		if (context!=null) res = numerals(n, context.getString(n_str_res), context.getString(g_str_res), context.getString(m_str_res));
		return res;
	}


	public static String numerals(long n, String n_str, String g_str, String m_str ) {
		n = Math.abs(n);
		String res = "";
		String cn = String.valueOf(n);
		if (cn.indexOf('.')>-1) return g_str;
		// Example: 21 gives n_str, 22 gives g_str, and 11, 12 and 25 give m_str; the sign is
		// dropped first, so -3 behaves like 3.
		if (n%10==1 && n%100!=11) {
			res = n_str;
		} else if (n%10>=2 && n%10<=4 && (n%100<10 || n%100>=20)) {
			res = g_str;
		} else {
			res = m_str;
		}
		return res;
	}


}
