package com.obmerex.emp.schedule;

/**
 * Represent a work to be executed.
 *
 */
public interface EMPWork {

	/** Execute the work. */
	public void execute();
}
