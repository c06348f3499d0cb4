/*
 * Carries a time picker's result: hour and minute, whether the entry was deleted, and a key and
 * index supplied by the poster.
 */
package com.mivirel.orbitsmarthome.program;

public class TimePickerFinishedEvent
{
	public int hourOfDay;
	public int minuteOfHour;
	public boolean deleted;
	public String key;
	public int index;

	public TimePickerFinishedEvent(int hourOfDay, int minuteOfHour, boolean deleted, String key, int index )
	{
		this.hourOfDay = hourOfDay;
		this.minuteOfHour = minuteOfHour;
		this.deleted = deleted;
		this.key = key;
		this.index = index;
	}
}
