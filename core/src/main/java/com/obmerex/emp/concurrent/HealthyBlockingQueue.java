/*
 * Blocking queue base that runs a subclass's health check on a background thread. Start creates
 * that thread only when no thread reference is held. End, which finalization also calls,
 * interrupts the thread and drops the reference.
 */
package com.obmerex.emp.concurrent;

import edu.emory.mathcs.backport.java.util.AbstractQueue;
import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;

/**
 * 健康队列
 */
public abstract class HealthyBlockingQueue extends AbstractQueue implements
		BlockingQueue 
{ 
	protected abstract void healthyCheckConcurrentTask();
	
	public abstract long getDestroyTaskCount();
	
    protected void finalize() throws Throwable
    {
        super.finalize();
        this.endTaskHealthyCheck();
    }
    
	/**
	 * 超时检查
	 */
	protected Thread checkTimeOutThread = null;

	public void startTaskHealthyCheck()
	{
		if (this.checkTimeOutThread != null)
		{
			return;
		}

		this.checkTimeOutThread = new Thread(new TaskHealthyCheck());
		this.checkTimeOutThread.start();
	}

	public void endTaskHealthyCheck()
	{
		if (this.checkTimeOutThread != null)
		{
			this.checkTimeOutThread.interrupt();
			// Clearing the reference lets a later start spawn a new checker, and the interrupt
			// stops only a check that responds to it.
			this.checkTimeOutThread = null;
		}
	}

	private class TaskHealthyCheck implements Runnable
	{
		public void run()
		{
			healthyCheckConcurrentTask();
		}
	}
}
