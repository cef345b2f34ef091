/*
 * Holds app-wide constants: the recording file extension and a debug flag.
 */
package com.melsavio.voicerecorder;

public class ConstantsData {
	// MainActivity records MPEG_4 into "<name>.m4a".
	public static final String mfileFormat = ".m4a";
	public static final boolean DEBUG = false;
}
