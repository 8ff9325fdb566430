/*
 * Mutable holder for one record of a schedule, with a getter and setter per column.
 */
package com.media.android.p2p;

/**
 * One programme of a channel schedule, a row of tbl_livechannelschedulerecords.
 */
public class ScheduleRecord
{
	private long recordId;
	/**
	 * Id of the owning ChannelSchedule; getScheduleRecords selects by it.
	 */
	private long scheduleId;
	private String timea;
	private String title;

	public long getRecordId()
	{
		return recordId;
	}

	public void setRecordId(long recordId)
	{
		this.recordId = recordId;
	}

	public long getScheduleId()
	{
		return scheduleId;
	}

	public void setScheduleId(long scheduleId)
	{
		this.scheduleId = scheduleId;
	}

	public String getTimea()
	{
		return timea;
	}

	public void setTimea(String timea)
	{
		this.timea = timea;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
