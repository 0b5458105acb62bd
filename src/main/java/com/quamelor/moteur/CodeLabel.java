/*
 * Pairs an integer id with a label string, both fixed once constructed.
 */
package com.quamelor.moteur;

public class CodeLabel
{
private int id;
private String label;

public CodeLabel(int id, String label)
	{
	this.id = id ;
	this.label = label ;
	}

	public String getLabel()
		{
		return label ;
		}

	public int getId()
		{
		return id ;
		}


}
