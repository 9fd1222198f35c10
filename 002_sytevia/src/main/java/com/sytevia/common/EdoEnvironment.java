/*
 * Environment codes, with a static, mutable ENV selector that starts at DEBUG.
 */
package com.sytevia.common;

public class EdoEnvironment {
	public final static int DEBUG = 0;
	public final static int STAGING = 1;
	public final static int PRODUCTION = 2;
	public static int ENV = DEBUG;
}
