/*
 * Holds a type and a list of keys with unique names, and reads and writes them as JSON-shaped
 * text: one array named by the type, with one single-pair object per key. addKey keeps the first
 * key with a given name. parseJSON keeps only the text between the first [ and the next ] and
 * strips one {"name":"value" pair per pass.
 */
package com.mellavan.textdb.object;

import com.mellavan.textdb.core.Key;

import java.util.ArrayList;

public class TextDBObjectJSON
{
	String				type	= "";
	public ArrayList<Key>	keys	= new ArrayList<Key>();
	
	public TextDBObjectJSON()
	{

	}

	public TextDBObjectJSON(String type)
	{
		this.type = type;
	}
	
	public boolean isExist(String name)
	{
		for(int i = 0;i < keys.size();i++)
		{
			if(keys.get(i).name.equals(name))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public void addKey(Key key)
	{
		if(isExist(key.name) == false)
		{
			keys.add(key);
		}
	}
	
	public Key getKey(String name)
	{
		for(int i = 0;i < keys.size();i++)
		{
			if(keys.get(i).name.equals(name))
			{
				return keys.get(i);
			}
		}
		
		return null;
	}
		
	public String generateJSON()
	{
		String json = "{\n";
		
		json += "\"" + type + "\":[\n";
		
		for(int i = 0;i < keys.size();i++)
		{
			json += "{\"" + keys.get(i).name + "\":\"" + keys.get(i).value + "\"}";
			
			// A comma follows every entry except the last; with three keys, entries 0 and 1 get
			// one.
			if(i!=keys.size()-1)
			{
				json += ",";
			}
			
			json += "\n";
		}
		
		json += "]}\n";
		
		return json;
	}
	
	public void parseJSON(String json)
	{
		// The type is the name of the array, the first quoted text.
		type = GetStuffBetween(json, "\"", "\"");
		
		json = GetStuffBetween(json, "[", "]");
				
		while(json.contains("{"))
		{
			// Each pass leaves json just after the value's opening quote, so the loop ends once no
			// { remains in the array text.
			String rest = Parser_Delete(json, "{\"");
			String name = rest.substring(0, rest.indexOf("\""));
			
			json = Parser_Delete(rest, ":\"");
			String value = json.substring(0, json.indexOf("\""));
			
			Key key = new Key();
			key.name = name;
			key.value = value;
			addKey(key);
		}
	}
	
	String Parser_Delete(String source, String text)
	{
		int position = source.indexOf(text) + text.length();
		source = source.substring(position);
		return source;
	}
	
	String GetStuffBetween(String source, String first, String second)
	{
		source = Parser_Delete(source, first);
		int position = source.indexOf(second);
		source = source.substring(0, position);
		return source;
	}
}
