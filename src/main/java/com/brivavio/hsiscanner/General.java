package com.brivavio.hsiscanner;

public class General
{
	/* These constants are used to differentiate between positive and negative return codes */
	public static final int ERROR = -1;
	/**
	 * OK equals the 1 that Decoder's native calls return on success.
	 */
	public static final int OK    = 1;
}
