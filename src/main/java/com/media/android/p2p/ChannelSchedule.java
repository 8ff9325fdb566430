/*
 * Mutable holder for one schedule row and the ScheduleRecord list attached to it in memory. dump
 * logs the schedule and each record.
 */
package com.media.android.p2p;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A channel schedule, a row of tbl_livechannelschedules, with its records.
 */
public class ChannelSchedule
{
	private final static String TAG = "ChannelSchedule";

	private long id;
	private String scheduleName;
	private String timezoneId;
	/**
	 * Raw list of ScheduleRecord. getRecords returns this same list, so changes made through it
	 * change the schedule.
	 */
	private List records = new ArrayList();

	/**
	 * Id -1 (not stored yet), empty name and time zone, no records.
	 */
	public void init()
	{
		id = -1;
		scheduleName = "";
		timezoneId = "";
		// init replaces the list instead of clearing it, so a list handed out earlier keeps its
		// items.
		records = new ArrayList();
	}

	/**
	 * Logs the schedule and each of its records.
	 */
	public void dump()
	{
		Log.i(TAG, "schedule id = " + id + ", name = " + scheduleName + ", timezone = " + timezoneId);

		Iterator iterator = records.iterator();

		while (iterator.hasNext())
		{
			// The cast throws if anything other than a ScheduleRecord was added.
			ScheduleRecord record = (ScheduleRecord)iterator.next();
			Log.i(TAG, "  record id = " + record.getRecordId() + ", timea = " + record.getTimea() + ", title = " + record.getTitle());
		}
	}

	public void addRecord(ScheduleRecord record)
	{
		records.add(record);
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getScheduleName()
	{
		return scheduleName;
	}

	public void setScheduleName(String scheduleName)
	{
		this.scheduleName = scheduleName;
	}

	public String getTimezoneId()
	{
		return timezoneId;
	}

	public void setTimezoneId(String timezoneId)
	{
		this.timezoneId = timezoneId;
	}

	public List getRecords()
	{
		return records;
	}

	public void setRecords(List records)
	{
		// The list is stored as given, not copied.
		this.records = records;
	}
}
