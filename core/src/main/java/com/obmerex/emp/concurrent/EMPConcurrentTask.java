/*
 * Task contract for destroying, rejecting and reporting remaining healthy time.
 */
package com.obmerex.emp.concurrent;

public interface EMPConcurrentTask
{
	public void destroyTask();
	
	public void rejectTask();
	
	public long leftHealthyTime();
}
