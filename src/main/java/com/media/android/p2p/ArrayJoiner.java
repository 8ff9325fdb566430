/*
 * Static join that puts the separator only between items, never before the first or after the
 * last.
 */
package com.media.android.p2p;

/**
 * Joins strings with a separator, as used to build SQL placeholder lists.
 */
public class ArrayJoiner
{
	public static String join(String separator, String parts[])
	{
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < parts.length; i ++)
		{
			// For example, a separator of ", " and items ?, ?, ? give "?, ?, ?"; one item gives
			// just that item; an empty array gives "".
			if (i > 0)
				builder.append(separator);

			builder.append(parts[i]);
		}

		return builder.toString();
	}
}
