/*
 * Compile-time boolean switches, all final, plus a non-final audio frequency of 44100.
 */
package com.quavinex.ascapeplayer;

public class JsConfig
{
	static final boolean JUMPPROF = false;
	static final boolean JUMPPROF_STR = false;
	static final boolean LOCAL_CACHE = false;
	static final boolean CLEAR_ACCEL = false;
	static final boolean XFORM_ACCEL = true;

	static final boolean WAIT_FOR_FRAME = false;
	// audio frequency
	static int AUDIO_FREQ = 44100;
}
