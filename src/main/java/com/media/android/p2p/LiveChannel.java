/*
 * Mutable holder for one live channel row, with a getter and setter per column.
 */
package com.media.android.p2p;

/**
 * A live channel row of tbl_livechannels.
 */
public class LiveChannel
{
	private long id;
	/**
	 * The engine's channel id that lookups such as getLiveChannelByLiveId and policy checks match
	 * against.
	 */
	private String liveId;
	private String name;
	/**
	 * Text such as HD, as the test reads it back.
	 */
	private String quality;
	private String description;
	/**
	 * Name of the schedule row, matched by getScheduleByName.
	 */
	private String scheduleName;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getLiveId()
	{
		return liveId;
	}

	public void setLiveId(String liveId)
	{
		this.liveId = liveId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getQuality()
	{
		return quality;
	}

	public void setQuality(String quality)
	{
		this.quality = quality;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getScheduleName()
	{
		return scheduleName;
	}

	public void setScheduleName(String scheduleName)
	{
		this.scheduleName = scheduleName;
	}
}
