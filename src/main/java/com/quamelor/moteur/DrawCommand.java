/*
 * Value object for one drawing step, built through a chain of constructors in which each longer
 * one delegates to a shorter one. type is therefore always set, and each constructor adds fields
 * on top. There are no setters, so a command never changes after construction.
 */
package com.quamelor.moteur;

/**
 * One drawing order for PdfCommandRenderer.render: a type (3 font, 4 text, 5 colour, 6 line,
 * 7 rectangle, 19 logo, 100 begin, 101/102 page break, 103 close, 104 save...) and its values.
 * Values a constructor does not take stay 0, the text "".
 */
public class DrawCommand
{
private int type, x, y, x2, y2, option ;
private String text = "" ;
private float angle ;

public DrawCommand(int type)
	{
	this.type = type ;
	}

public DrawCommand(int type, int x)
	{
	this(type) ;
	this.x = x ;
	}

public DrawCommand(int type, int x, int y)
	{
	this(type, x) ;
	this.y = y ;
	}

public DrawCommand(int type, int x, int y, int x2, int y2)
	{
	this(type, x, y) ;
	this.x2 = x2 ;
	this.y2 = y2 ;
	}

/**
 * Only this constructor sets option; every other command reports 0.
 */
public DrawCommand(int type, String text, int x, int y, int x2, int y2, int option)
	{
	this(type, x, y, x2, y2) ;
	this.text = text ;
	this.option = option ;
	}

/**
 * Only this constructor sets angle. It leaves x2, y2 and option at 0.
 */
public DrawCommand(int type, int x, int y, String text, float angle)
	{
	this(type, x, y) ;
	this.text = text ;
	this.angle = angle ;
	}

	public int getType()
		{
		return type ;
		}

	public int getX()
		{
		return x ;
		}

	public int getY()
		{
		return y ;
		}

	public int getX2()
		{
		return x2 ;
		}

	public int getY2()
		{
		return y2 ;
		}

	public int getOption()
		{
		return option ;
		}

	public String getText()
		{
		return text ;
		}

	public float getAngle()
		{
		return angle ;
		}

}
