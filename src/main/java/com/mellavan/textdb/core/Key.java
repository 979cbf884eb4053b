/*
 * Holds one name/value pair as strings; the boolean constructor stores "true" or "false", which
 * getKeyAsBool reads back, and getKeyAsInt parses the value as a decimal int.
 */
package com.mellavan.textdb.core;

public class Key
{
	public String	name;
	public String	value;

	public Key()
	{

	}
	
	public Key(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
	
	public Key(String name, boolean bValue)
	{
		this.name = name;
		if(bValue)
		{
			this.value = "true";
		}
		else
		{
			this.value = "false";
		}
	}
	
	public boolean getKeyAsBool()
	{		
		if(value.equals("true"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public int getKeyAsInt()
	{
		return Integer.parseInt(value);
	}
}
