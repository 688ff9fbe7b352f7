/*
 * A unit of work: the manager calls taskStart and taskFinish, and taskRun runs on a worker thread
 * before done is set.
 */
package com.quavinex.ascapeplayer;

public class JsTask implements Runnable 
{
	public boolean started=false;
	public volatile boolean done=false;
	public JsTask next;
	public void run()
	{
		taskRun();
		done=true;
	}
	public void taskStart()
	{
	}
	public void taskRun()
	{
	}
	public void taskFinish()
	{
	}
}
