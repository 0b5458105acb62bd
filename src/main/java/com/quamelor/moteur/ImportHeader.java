/*
 * Immutable record of a backup header, filled by one constructor call. Every value is stored as
 * given, without checks, so date and device are null if the caller passes null.
 */
package com.quamelor.moteur;

/**
 * What DatabaseReader.readInfo found in a backup: the result code (1270 missing, 1271 unreadable,
 * 1272 read), the company id (PA 40), the backup date and device (PA 60/61) and the version (PA 50).
 */
public class ImportHeader
{
private int magic, code, version ;
private String date, device ;

public ImportHeader(int magic, int code, String date, String device, int version)
	{
	this.magic = magic ;
	this.code = code ;
	this.date = date ;
	this.device = device ;
	this.version = version ;
	}

	public int getMagic()
		{
		return magic ;
		}

	public int getCode()
		{
		return code ;
		}

	public String getDate()
		{
		return date ;
		}

	public String getDevice()
		{
		return device ;
		}

	public int getVersion()
		{
		return version ;
		}

}
