/*
 * An immutable record of a product's title, code and rank, set once in the constructor and read
 * through getters.
 */
package com.quamelor.moteur;

public class ProductInfo
{
private int rank ;
private String title, code ;
	
	
public ProductInfo(String title, String code, int rank, String sChartType, int type)
	{
	this.title = title ;
	this.code = code ;
	this.rank = rank ;
	}

	
	public int getRank()
		{
		return rank ;
		}

	
	public String getCode()
		{
		return code ;
		}

	
	public String getTitle()
		{
		return title ;
		}
}
