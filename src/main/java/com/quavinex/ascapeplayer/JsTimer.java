package com.quavinex.ascapeplayer;

/**
 * One-shot timer on Util.clock; an unset timer is neither running nor fired.
 */
class JsTimer
{
	private boolean flag=false;
	private double endTime=0;
	public void clear()
	{
		flag=false;
		endTime=0;
	}
	public void set(double duration)
	{
		flag=true;
		endTime=Util.clock()+duration;
	}
	public boolean isSet()
	{
		return flag;
	}
	public boolean isRunning()
	{
		return flag && Util.clock()<endTime;
	}
	public boolean hasFired()
	{
		return flag && Util.clock()>=endTime;
	}
}
