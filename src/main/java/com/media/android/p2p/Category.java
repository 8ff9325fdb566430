/*
 * Mutable holder for one category row, with a getter and setter per column. init sets the
 * not-yet-stored defaults.
 */
package com.media.android.p2p;

/**
 * A node of the channel tree, a row of tbl_categories. The parent path is not stored.
 */
public class Category
{
	private long id;
	private String name;
	/**
	 * The test shows -1 for a top-level category and the id of the category one level up
	 * otherwise.
	 */
	private long parentCategoryId;
	private String intro;
	private String list;
	private String sdPoster;
	private String hdPoster;
	private int order;
	private String parentPath;

	/**
	 * Id -1 (not stored yet) and empty text fields.
	 */
	public void init()
	{
		name = "";
		intro = "";
		list = "";
		sdPoster = "";
		hdPoster = "";
		parentPath = "";
		// init leaves parentCategoryId and order untouched, which is 0 on a new object.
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

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getParentCategoryId()
	{
		return parentCategoryId;
	}

	public void setParentCategoryId(long parentCategoryId)
	{
		this.parentCategoryId = parentCategoryId;
	}

	public String getIntro()
	{
		return intro;
	}

	public void setIntro(String intro)
	{
		this.intro = intro;
	}

	public String getList()
	{
		return list;
	}

	public void setList(String list)
	{
		this.list = list;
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

	public int getOrder()
	{
		return order;
	}

	public void setOrder(int order)
	{
		this.order = order;
	}

	public String getParentPath()
	{
		return parentPath;
	}

	public void setParentPath(String parentPath)
	{
		this.parentPath = parentPath;
	}
}
