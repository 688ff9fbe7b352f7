/*
 * Runs queued tasks one at a time from a singly linked list. Each update call finishes a done head
 * by calling taskFinish on the caller's thread and advances the head. It then starts an unstarted
 * head on a new thread, so update must be called repeatedly.
 */
package com.quavinex.ascapeplayer;

public class JsTaskManager
{
	Thread taskThread;
	JsTask taskHead;
	JsTask taskTail;
	public boolean isWorking()
	{
		return this.taskThread!=null;
	}
	public synchronized void update()
	{
		if( this.taskHead!=null && this.taskHead.done )
		{
			Util.log("task finish");
			this.taskThread=null;
			this.taskHead.taskFinish();
			this.taskHead = this.taskHead.next;
			Util.log("taskHead "+this.taskHead);
		}
		if( this.taskHead!=null && !this.taskHead.started )
		{
			Util.log("task start");
			this.taskHead.started=true;
			this.taskHead.taskStart();
			this.taskThread = new Thread( this.taskHead );
			this.taskThread.start();
		}
	}
	public synchronized void push( JsTask task )
	{
		if( this.taskTail!=null )
		{
			this.taskTail.next=task;
		}
		this.taskTail=task;
		if( this.taskHead==null )
		{
			this.taskHead=task;
		}
	}
}
