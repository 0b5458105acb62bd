/*
 * Holds two ints fixed at construction. Each int has three getters that return the same value, so
 * the name a caller uses changes nothing.
 */
package com.quamelor.moteur;

/**
 * Read-only pair of ints: a page index or month first, a y position or year second.
 */
public class Cursor2
{
private int a, b ;

public Cursor2(int a, int b)
	{
	this.a = a ;
	this.b = b ;
	}

	public int getX()
		{
		return a ;
		}

	public int getMonth()
		{
		return a ;
		}

	public int getPageIndex()
		{
		return a ;
		}

	public int getY()
		{
		return b ;
		}

	public int getBottom()
		{
		return b ;
		}

	public int getYear()
		{
		return b ;
		}

}
