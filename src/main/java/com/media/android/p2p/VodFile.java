/*
 * Mutable holder for one vod file row. init sets the not-yet-stored defaults and leaves the
 * numeric fields other than id at 0.
 */
package com.media.android.p2p;

/**
 * A recording, a row of tbl_vodfiles. The path is not stored.
 */
public class VodFile
{
	private long id;
	private String vodId;
	/**
	 * Id of the Category row the file sits under; CategoryComparator finds files by it.
	 */
	private long categoryId;
	private String title;
	/**
	 * Epoch seconds. The test shows it taken from a date in the list entry, or from the current
	 * clock when the entry has none.
	 */
	private long timeCreated;
	private long timeUpdated;
	private String sdPoster;
	private String hdPoster;
	private String path;

	/**
	 * Id -1 (not stored yet) and empty text fields.
	 */
	public void init()
	{
		vodId = "";
		title = "";
		sdPoster = "";
		hdPoster = "";
		path = "";
		id = -1;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getVodId()
	{
		return vodId;
	}

	public void setVodId(String vodId)
	{
		this.vodId = vodId;
	}

	public long getCategoryId()
	{
		return categoryId;
	}

	public void setCategoryId(long categoryId)
	{
		this.categoryId = categoryId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public long getTimeCreated()
	{
		return timeCreated;
	}

	public void setTimeCreated(long timeCreated)
	{
		this.timeCreated = timeCreated;
	}

	public long getTimeUpdated()
	{
		return timeUpdated;
	}

	public void setTimeUpdated(long timeUpdated)
	{
		this.timeUpdated = timeUpdated;
	}

	public String getSdPoster()
	{
		return sdPoster;
	}

	public void setSdPoster(String sdPoster)
	{
		this.sdPoster = sdPoster;
	}

	public String getHdPoster()
	{
		return hdPoster;
	}

	public void setHdPoster(String hdPoster)
	{
		this.hdPoster = hdPoster;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}
}
