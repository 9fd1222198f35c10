/*
 * Shared constants: activity, channel and profile identifiers, a button limit of two, and
 * action-button codes numbered one through six.
 */
package com.sytevia.common;

public class EdoConstants {
	public final static int SMARTLIST_ACTIVITY = 10;
	public final static int EDO_CHANNEL_ID = 538;
	public final static String EDO_PROFILE_ID = "/system/sytevia";
	public final static int MAX_BTN = 2;
	public final static int ACTIONB_LAUNCH = 1;
	public final static int ACTIONB_DOIT = 2;
	public final static int ACTIONB_VIEWIT = 3;
	public final static int ACTIONB_MAKECALL = 4;
	public final static int ACTIONB_SENDEMAIL = 5;
	public final static int ACTIONB_DONE = 6;
}
