/*
 * Raw Comparator that sorts Category objects newest first. Each comparison queries the database
 * for the whole subtree of both categories, so one compare costs a query per category and per
 * level below it.
 */
package com.media.android.p2p;

import java.util.Comparator;
import java.util.Iterator;

/**
 * Orders categories by their newest vod file, newest first. A category's newest file is the
 * largest time created among its own files and those of every category below it.
 */
public class CategoryComparator implements Comparator
{
	private Database database;

	public CategoryComparator(Database database)
	{
		this.database = database;
	}

	@Override
	public int compare(Object lhs, Object rhs)
	{
		long left = newestTime((Category)lhs);
		long right = newestTime((Category)rhs);

		// The arguments are swapped for descending order. For example, newest times of 200 on the
		// left and 100 on the right give Long.compare(100, 200) = -1, so the left category comes
		// first.
		return Long.compare(right, left);
	}

	private long newestTime(Category category)
	{
		// Starting at 0 makes a category with no files anywhere below it sort last.
		long newest = 0;
		Iterator iterator = database.getVodFilesByCategoryId(category.getId()).iterator();

		while (iterator.hasNext())
			newest = Math.max(newest, ((VodFile)iterator.next()).getTimeCreated());

		iterator = database.getChildCategories(category.getId()).iterator();

		// The recursion has no depth limit and ends only if the child links form no cycle.
		while (iterator.hasNext())
			newest = Math.max(newest, newestTime((Category)iterator.next()));

		return newest;
	}
}
