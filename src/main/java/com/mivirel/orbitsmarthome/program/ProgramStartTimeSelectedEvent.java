/*
 * Wraps the start time the adapter posts; a null time asks for a new start time.
 */
package com.mivirel.orbitsmarthome.program;

import org.joda.time.DateTime;

public class ProgramStartTimeSelectedEvent
{
	public DateTime time;

	ProgramStartTimeSelectedEvent(DateTime time)
	{
		this.time = time;
	}
}
