package com.mellavan.bspackager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One file holding named entries, each stored as its name (UTF) then its length and bytes. The
 * file is read whole on each call and rewritten whole on each change.
 */
public class BSPackage
{
	/** Shared by every package, since several issues' threads may write the same file. */
	static final Object LOCK = new Object();
	
	String path;
	
	public BSPackage(String path)
	{
		this.path = path;
	}
	
	public boolean isFileExist(String name)
	{
		// Reads the whole package just to test for one name.
		return getFileInBytes(name) != null;
	}
	
	/**
	 * The entry's bytes, or null when the package or the entry is missing.
	 */
	public byte[] getFileInBytes(String name)
	{
		synchronized(LOCK)
		{
			// A missing package reads as no entries, so the result is then null.
			return readEntries().get(name);
		}
	}
	
	/**
	 * Adds the entry, replacing one of the same name.
	 */
	public void addFile(String name, byte[] data) throws Exception
	{
		synchronized(LOCK)
		{
			Map<String, byte[]> entries = readEntries();
			// LinkedHashMap keeps the file's order; a replaced entry keeps its place.
			entries.put(name, data);
			
			File file = new File(path);
			// Written to a temporary file and then renamed, so a reader never sees half a file; if
			// the rename fails, the old file stays.
			File temp = new File(path + ".tmp");
			DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
			for(Map.Entry<String, byte[]> entry : entries.entrySet())
			{
				output.writeUTF(entry.getKey());
				// Each entry is writeUTF's 2-byte length and name, a 4-byte big-endian length,
				// then the bytes.
				output.writeInt(entry.getValue().length);
				output.write(entry.getValue());
			}
			output.close();
			
			if(!temp.renameTo(file))
			{
				throw new Exception("Cannot write " + path);
			}
		}
	}
	
	Map<String, byte[]> readEntries()
	{
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		File file = new File(path);
		if(!file.exists())
		{
			return entries;
		}
		
		try
		{
			DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try
			{
				while(true)
				{
					// An EOFException here ends the loop; it is the normal end of the file.
					String name = input.readUTF();
					byte[] data = new byte[input.readInt()];
					input.readFully(data);
					entries.put(name, data);
				}
			}
			catch(EOFException end)
			{
			}
			input.close();
		}
		catch(Exception e)
		{
			// On any other read error, the entries read so far are returned.
			e.printStackTrace();
		}
		return entries;
	}
}
