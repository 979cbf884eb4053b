/*
 * Keeps a type and a list of keys with unique names, and converts them to and from a small
 * XML-like text. addKey skips any key whose name is already present, so the first key with a name
 * wins, and parseXml adds each parsed pair through it. parseXml reads back the layout generateXml
 * writes, using Parser_Delete to move past each matched marker.
 */
package com.mellavan.textdb.object;

import com.mellavan.textdb.core.Key;

import java.util.ArrayList;

public class TextDBObject
{
	String				type	= "";
	public ArrayList<Key>	keys	= new ArrayList<Key>();
	
	public TextDBObject()
	{

	}

	public TextDBObject(String type)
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
	
	/**
	 * Key does not override equals, so this removes only that same instance, not another key with
	 * the same name and value.
	 */
	public void removeKey(Key key)
	{
		keys.remove(key);
	}
	
	public void removeKey(String name)
	{
		for(int i = 0;i < keys.size();i++)
		{
			if(keys.get(i).name.equals(name))
			{
				keys.remove(i);
				break;
			}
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
	
	public ArrayList<Key> getKeys()
	{
		return keys;
	}
	
	public String generateXml()
	{
		String xml = "";
		
		xml += "<object type=\"" + type + "\">\n";
		
		for(int i = 0;i < keys.size();i++)
		{
			xml += "<key=\"" + keys.get(i).name + "\" value=\"" + keys.get(i).value + "\"/>\n";
		}
		
		xml += "</object>\n";
		
		return xml;
	}
	
	public void parseXml(String xml)
	{
		// extract type
		xml = Parser_Delete(xml, "type=\"");
		type = xml.substring(0, xml.indexOf("\""));
		xml = Parser_Delete(xml, ">");
		
		while(xml.contains("<key="))
		{
			// Each pass leaves xml just after the value's opening quote, so the next contains
			// check sees only later keys, and the loop ends once no "<key=" remains.
			String rest = Parser_Delete(xml, "key=\"");
			String name = rest.substring(0, rest.indexOf("\""));
			
			xml = Parser_Delete(rest, "value=\"");
			String value = xml.substring(0, xml.indexOf("\""));
			
			Key key = new Key();
			key.name = name;
			key.value = value;
			addKey(key);
		}	
	}
	
	static String Parser_Delete(String source, String text)
	{
		int position = source.indexOf(text) + text.length();
		source = source.substring(position);
		return source;
	}
}
