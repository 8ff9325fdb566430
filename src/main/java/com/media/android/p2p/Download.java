/*
 * Mutable holder for one download row. The state codes ServerTask uses are 1 queued, 2 running, 3
 * complete and 4 failed; progress runs from 0 to 100, and the times are epoch seconds.
 */
package com.media.android.p2p;

/**
 * A download of a recording, a row of tbl_downloads.
 */
public class Download
{
	private long id;
	private String channelId;
	private long type;
	private long state;
	/**
	 * ServerTask stores the engine's progress each second and sets 100 on completion.
	 */
	private double progress;
	private String savePath;
	/**
	 * Byte length of the exported file, set only on completion.
	 */
	private long filesize;
	/**
	 * Epoch seconds of the last progress save.
	 */
	private long timeLastUpdated;
	private long timeCreated;
	/**
	 * Epoch seconds at which ServerTask saw the download complete.
	 */
	private long timeComplete;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getChannelId()
	{
		return channelId;
	}

	public void setChannelId(String channelId)
	{
		this.channelId = channelId;
	}

	public long getType()
	{
		return type;
	}

	public void setType(long type)
	{
		this.type = type;
	}

	public long getState()
	{
		return state;
	}

	public void setState(long state)
	{
		this.state = state;
	}

	public double getProgress()
	{
		return progress;
	}

	public void setProgress(double progress)
	{
		this.progress = progress;
	}

	public String getSavePath()
	{
		return savePath;
	}

	public void setSavePath(String savePath)
	{
		this.savePath = savePath;
	}

	public long getFilesize()
	{
		return filesize;
	}

	public void setFilesize(long filesize)
	{
		this.filesize = filesize;
	}

	public long getTimeLastUpdated()
	{
		return timeLastUpdated;
	}

	public void setTimeLastUpdated(long timeLastUpdated)
	{
		this.timeLastUpdated = timeLastUpdated;
	}

	public long getTimeCreated()
	{
		return timeCreated;
	}

	public void setTimeCreated(long timeCreated)
	{
		this.timeCreated = timeCreated;
	}

	public long getTimeComplete()
	{
		return timeComplete;
	}

	public void setTimeComplete(long timeComplete)
	{
		this.timeComplete = timeComplete;
	}
}
