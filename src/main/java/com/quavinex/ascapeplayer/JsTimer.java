/*
 * A one-shot deadline on Util.clock: set arms it duration ahead, and until then or after clear,
 * isRunning and hasFired are both false.
 */
package com.quavinex.ascapeplayer;

class JsTimer
{
	private boolean armed=false;
	private double endTime=0;
	public void clear()
	{
		armed=false;
		endTime=0;
	}
	public void set(double duration)
	{
		armed=true;
		endTime=Util.clock()+duration;
	}
	public boolean isSet()
	{
		return armed;
	}
	public boolean isRunning()
	{
		return armed && Util.clock()<endTime;
	}
	public boolean hasFired()
	{
		return armed && Util.clock()>=endTime;
	}
}
