/*
 * Orders MiaoHomeUser items by status ordinal, ascending: REGISTERED, then NONE, then ADDED.
 */
package com.brivorix.miao.model;

import java.util.Comparator;

/***
 * 自定义的比较器
 */
public class ComparatorMiaoHomeUser implements Comparator
{
	public int compare(Object obj, Object obj2)
	{	
		// Both arguments must be MiaoHomeUser with a non-null status, or the cast or ordinal call
		// throws.
		return compareByStatus((MiaoHomeUser) obj,(MiaoHomeUser) obj2);
	}
	public int compareByStatus(MiaoHomeUser first, MiaoHomeUser second)
	{
		int f1 = first.getStatus().ordinal();
		int f2 = second.getStatus().ordinal();
		// For example, ADDED (2) against REGISTERED (0) gives 2, so ADDED sorts after REGISTERED.
		return f1 - f2;
	}
}
