package com.mellavan.textdb.core;

import com.mellavan.textdb.object.TextDBObject;

import java.util.ArrayList;

public class Database
{
	public String					name		= "";
	public ArrayList<TextDBObject>	objects		= new ArrayList<TextDBObject>();
	
	public Database(String name)
	{
		this.name = name;
	}
	
	public int getSize()
	{
		return objects.size();
	}
	
	public void addObject(TextDBObject object)
	{
		objects.add(object);
	}
	
	/**
	 * Matches on exact equality of both name and value; a key with a null name or value throws.
	 */
	public void removeObjectWithKeyNameValue(String name, String value)
	{
		// first we must find all candidates for deletion
		ArrayList<Integer> idToDelete = new ArrayList<Integer>();
		for (int i = 0;i < objects.size();i++)
		{
			for (int j = 0;j < objects.get(i).keys.size();j++)
			{
				if (objects.get(i).keys.get(j).name.equals(name) && objects.get(i).keys.get(j).value.equals(value))
				{
					// An object holding several matching keys is added once per match, so its
					// index can repeat and the backward loop would then remove extra objects.
					idToDelete.add(i);
				}
			}
		}
		// then we delete it, note that we iterate backward to make sure we are
		// keeping the index safe. Since we put it ascending, we have to go back
		// to make it descending
		for (int i = idToDelete.size() - 1;i >= 0;i--)
		{
			objects.remove((int) idToDelete.get(i));
		}
	}
}
