package com.telnonix.engine;

/**
 * Result codes: 0 is success, and negative values are failure (-1) or cancel (-2).
 */
public final class Constants {
	/**
	 * operation failed
	 */
	public static final int RESULT_FAILED = -1;

	/**
	 * operate successfully
	 */
	public static final int RESULT_OK = 0;

	/**
	 * operation was canceled
	 */
	public static final int RESULT_CANCEL = -2;

}
