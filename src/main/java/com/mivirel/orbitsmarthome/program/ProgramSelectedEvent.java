/*
 * Carries the id of a chosen program; duplicate stays false when the one-argument constructor is
 * used.
 */
package com.mivirel.orbitsmarthome.program;

public class ProgramSelectedEvent
{
	public String programId;
	public boolean duplicate = false;

	public ProgramSelectedEvent(String id)
	{
		programId = id;
	}

	public ProgramSelectedEvent(String id, boolean duplicate)
	{
		this.programId = id;
		this.duplicate = duplicate;
	}
}
