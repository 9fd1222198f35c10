/*
 * Forwards log calls to android.util.Log only when a static threshold, DEBUG_LEVEL, is greater
 * than the level constant for that severity. setDebug picks the threshold: 6 in development or
 * when OPEN_DEBUG is set, 3 otherwise. Until setDebug runs, the threshold stays at 6. The public
 * boolean flags and tag strings are compile-time constants that none of the methods here read.
 */
package com.sytevia.utils;

import android.util.Log;

import com.androidquery.util.AQUtility;

public class EdoLog {

	/**
	 * A message of level L is emitted only when DEBUG_LEVEL > L: at 6 all five levels pass, and at
	 * 3 only WARN (2) and ERROR (1) pass.
	 */
	private static int DEBUG_LEVEL = 6;
	private static boolean OPEN_DEBUG = false;

	/**
	 * The numbers fall as severity rises, so ERROR, the lowest, still passes at the smallest
	 * threshold that lets anything through.
	 */
	private static final int VERBOSE = 5;
	private static final int DEBUG = 4;
	private static final int INFO = 3;
	private static final int WARN = 2;
	private static final int ERROR = 1;

	public static final boolean location = false;

	public static final boolean aquery = false;

	public static final boolean contact = false;

	public static final boolean auth = false;

	public static final boolean rewards = false;

	public static final boolean recipe = false;

	public static final boolean webdo = false;

	public static final boolean dohelper = false;

	public static final boolean calendar = false;

	public static final boolean directions = false;

	public static final boolean swipe = false;

	public static final boolean weather = false;

    public static final String TAG_LOGIN = "Login";
    public static final boolean login = false;

	public static final String TAG_STOREDATA = "EdoServerData";
	public static final String TAG_GETDATA = "EdoServerData";
	public static final boolean storedata = false;
	public static final boolean getdata = false;

    public static final String TAG_LOADAPP = "LoadApp";
    public static final boolean loadapp = false;

	public static final String TAG_WEBDO = "Webdo";

	public static final String TAG_CALENDAR = "Calendar";

	public static final String TAG_TASK = "Task";
	public static final boolean task = false;

	public static final String TAG_AUTH = "SocialAuth";

	public static final boolean purchase = false;

	public static final String TAG_CONTACT = "Contact";

	public static final String TAG_RECIPE = "Recipe";

	public static final String TAG_GCM = "PushMessage";
	public static final boolean gcm = false;

	public static final String TAG_DIRECTIONS = "Directions";

	public static final boolean reporting = false;


	/**
	 * AQuery debug output is switched off whatever isDev is; with isDev and OPEN_DEBUG both false,
	 * v, d and i calls become no-ops.
	 */
	public static void setDebug(boolean isDev){
		AQUtility.setDebug(false);
		if (isDev || OPEN_DEBUG) {
			DEBUG_LEVEL = 6;
		} else {
			DEBUG_LEVEL = 3;
		}
	}

	/**
	 * Returns Log.v's result when the message passes the threshold, or 0 when it is suppressed;
	 * the d, i, w and e pairs below follow the same pattern.
	 */
	public static int v(String tag, String msg){
		return (DEBUG_LEVEL > VERBOSE) ? Log.v(tag, msg) : 0;
	}

	public static int v(String tag, String msg, Throwable tr){
		return (DEBUG_LEVEL > VERBOSE) ? Log.v(tag, msg, tr) : 0;
	}

	public static int d(String tag, String msg){
		return (DEBUG_LEVEL > DEBUG) ? Log.d(tag, msg) : 0;
	}

	public static int d(String tag, String msg, Throwable tr){
		return (DEBUG_LEVEL > DEBUG) ? Log.d(tag, msg, tr) : 0;
	}

	public static int i(String tag, String msg){
		return (DEBUG_LEVEL > INFO) ? Log.i(tag, msg) : 0;
	}

	public static int i(String tag, String msg, Throwable tr){
		return (DEBUG_LEVEL > INFO) ? Log.i(tag, msg, tr) : 0;
	}

	public static int w(String tag, String msg){
		return (DEBUG_LEVEL > WARN) ? Log.w(tag, msg) : 0;
	}

	public static int w(String tag, String msg, Throwable tr){
		return (DEBUG_LEVEL > WARN) ? Log.w(tag, msg, tr) : 0;
	}

	public static int e(String tag, String msg){
		return (DEBUG_LEVEL > ERROR) ? Log.e(tag, msg) : 0;
	}

	public static int e(String tag, String msg, Throwable tr){
		return (DEBUG_LEVEL > ERROR) ? Log.e(tag, msg, tr) : 0;
	}

	/**
	 * String.format runs only once the threshold check passes, so suppressed calls pay no
	 * formatting cost; a call whose third argument is a Throwable binds to the Throwable overload,
	 * because Java tries varargs overloads last.
	 */
	public static void v(String tag, String format, Object... args){
		if(DEBUG_LEVEL > VERBOSE){
			Log.v(tag, String.format(format, args));
		}
	}

	public static void d(String tag, String format, Object... args){
		if(DEBUG_LEVEL > DEBUG){
			Log.d(tag, String.format(format, args));
		}
	}

	public static void i(String tag, String format, Object... args){
		if(DEBUG_LEVEL > INFO){
			Log.i(tag, String.format(format, args));
		}
	}

	public static void w(String tag, String format, Object... args){
		if(DEBUG_LEVEL > WARN){
			Log.w(tag, String.format(format, args));
		}
	}

	public static void e(String tag, String format, Object... args){
		if(DEBUG_LEVEL > ERROR){
			Log.e(tag, String.format(format, args));
		}
	}
}
