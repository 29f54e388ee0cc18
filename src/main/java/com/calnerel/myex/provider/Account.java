/*
 * Static lookup whose getAccountId returns null on every call.
 */
package com.calnerel.myex.provider;

public class Account {

	public static Long getAccountId() {
		return null;
	}

}
