/*
 * Holds one report row: titles, description, category, id, quantity, unit price, priority, a
 * running count and a 0/1 flag. Each constructor first resets every field to "" or 0, then assigns
 * the arguments it takes, so anything it leaves out keeps those blanks. Only title, count and flag
 * can change after construction.
 */
package com.quamelor.moteur;

public class ReportItem
{
private String title, subtitle, description;
private int id, category, priority, quantity, unitPrice;
private int count, flag;


public ReportItem(String title, String subtitle, int category, int id, int quantity, int unitPrice, int flag)
	{
	this.id = 0;
	this.title = "";
	this.subtitle = "";
	this.description = "";
	this.quantity = 0;
	this.unitPrice = 0;
	this.flag = 0;
	this.category = 0;
	this.priority = 0;
	this.count = 0;

	this.id = id;
	this.title = title;
	this.subtitle = subtitle;
	description = "";
	this.quantity = quantity;
	this.unitPrice = unitPrice;
	this.flag = flag;
	this.category = category;
	priority = 0;
	count = 0;
	}



public ReportItem(String title, String subtitle, int category, int id, int quantity, int unitPrice, int flag, String description, int priority)
	{
	this.id = 0;
	this.title = "";
	this.subtitle = "";
	this.description = "";
	this.quantity = 0;
	this.unitPrice = 0;
	this.flag = 0;
	this.category = 0;
	this.priority = 0;
	this.count = 0;

	this.id = id;
	this.title = title;
	this.subtitle = subtitle;
	this.description = description;
	this.quantity = quantity;
	this.unitPrice = unitPrice;
	this.flag = flag;
	this.category = category;
	this.priority = priority;
	count = 0;
	}



/**
 * Leaves subtitle and description empty and every number except id at 0.
 */
public ReportItem(String title, int id)
	{
	this.id = 0;
	this.title = "";
	this.subtitle = "";
	this.description = "";
	this.quantity = 0;
	this.unitPrice = 0;
	this.flag = 0;
	this.category = 0;
	this.priority = 0;
	this.count = 0;

	this.id = id;
	this.title = title;
	}




public int getId()
	{
	return id;
	}


public String getDescription()
	{
	return description;
	}


public int getCategory()
	{
	return category;
	}


public String getTitle()
	{
	return title;
	}



public void setTitle(String title)
	{
	this.title = title;
	}



public String getSubtitle()
	{
	return subtitle;
	}


public int getPriority()
	{
	return priority;
	}


public int getCount()
	{
	return count;
	}


public int getQuantity()
	{
	return quantity;
	}


public int getUnitPrice()
	{
	return unitPrice;
	}


public int getFlag()
	{
	return flag;
	}


/**
 * Returns the new value: 1 becomes 0, and any other value becomes 1, so 2 gives 1.
 */
public int toggleFlag()
	{
	flag = flag == 1 ? 0 : 1;
	return flag;
	}



/**
 * count is not derived from quantity here; it starts at 0 and changes only through this setter.
 */
public void setCount(int value)
	{
	this.count = value;
	}


public void setFlag(int value)
	{
	this.flag = value;
	}
}
