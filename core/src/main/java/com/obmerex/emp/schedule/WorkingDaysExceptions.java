package com.obmerex.emp.schedule;

/**
 * One exception date (yyyy-MM-dd) of a WorkingDaysDefine: a working day off its weekday
 * rule, or a holiday.
 */
public class WorkingDaysExceptions {

	private String date;

	public String getDate() {
		return this.date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
