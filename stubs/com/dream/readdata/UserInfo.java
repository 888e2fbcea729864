// Stand-in for the personal-info app's client library (com.dream.readdata): the user's profile row.
package com.dream.readdata;

public class UserInfo {
	/** School stage of the user: 1 primary, 2 junior, 3 senior. */
	public int stage;
}
