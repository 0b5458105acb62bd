/*
 * Holds a key and a value string, both fixed once the pair is constructed.
 */
package com.quamelor.moteur;

public class StringPair
{
private String key, value ;

public StringPair(String key, String value)
	{
	this.key = key ;
	this.value = value ;	
	}

	public String getValue()
		{
		return value ;
		}

	public String getKey()
		{
		return key ;
		}

}
