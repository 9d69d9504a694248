/*
 * Key names for the return code and message fields, as plain strings.
 */
package com.bramebex.sdk;

public final class Constant {

	public static String RETURNCODE = "returnCode";
	
	public static String MSG = "msg";
}
