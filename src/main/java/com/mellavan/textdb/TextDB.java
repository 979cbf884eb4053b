package com.mellavan.textdb;

import android.content.Context;

import com.mellavan.textdb.core.Database;
import com.mellavan.textdb.object.TextDBObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Named databases of TextDBObjects, one file each in the app's private files. With a key the file
 * holds the objects' text enciphered with AES under that key; with a null key it holds the text as
 * it is.
 */
public class TextDB
{
	/**
	 * Shared by every caller. getDatabase only ever adds to this list, so a name keeps one
	 * Database instance for the life of the process, and deleteDB empties it without removing it.
	 */
	static ArrayList<Database>	databases	= new ArrayList<Database>();
	/**
	 * A null key makes files plain UTF-8 text. Load must use the same key as save: otherwise
	 * decryption throws and loadDB leaves the database empty.
	 */
	static String				key			= null;
	
	public static void setKey(String key)
	{
		TextDB.key = key;
	}
	
	/**
	 * The loaded database of that name, or a new empty one when none is loaded.
	 */
	public static synchronized Database getDatabase(String name)
	{
		for(int i = 0;i < databases.size();i++)
		{
			if(databases.get(i).name.equals(name))
			{
				return databases.get(i);
			}
		}
		
		Database database = new Database(name);
		databases.add(database);
		return database;
	}
	
	/**
	 * Replaces the database in memory with the stored one; a missing or unreadable file leaves it
	 * empty.
	 */
	public static synchronized void loadDB(String name, Context context)
	{
		Database database = getDatabase(name);
		// Cleared before the file is checked, so a missing or unreadable file gives an empty
		// database rather than stale objects.
		database.objects.clear();
		File file = getFile(name, context);
		
		if(!file.exists())
		{
			return;
		}
		
		try
		{
			FileInputStream input = new FileInputStream(file);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while((read = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, read);
			}
			input.close();
			
			// Decryption runs before any parsing, so a wrong key adds nothing. An exception from
			// parseXml part way through keeps the objects added before it.
			String text = new String(cipher(Cipher.DECRYPT_MODE, output.toByteArray()), StandardCharsets.UTF_8);
			
			// generateXml ends each object with this tag, so the text splits back into objects
			while(text.contains("</object>"))
			{
				// For "<object>a</object><object>b</object>", end is 18 the first time. Text after
				// the last closing tag is dropped.
				int end = text.indexOf("</object>") + "</object>".length();
				TextDBObject object = new TextDBObject();
				object.parseXml(text.substring(0, end));
				database.addObject(object);
				text = text.substring(end);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static synchronized void saveDB(String name, Context context)
	{
		Database database = getDatabase(name);
		// Objects are joined with no separator; loadDB relies on each one ending with "</object>".
		StringBuilder text = new StringBuilder();
		for(int i = 0;i < database.objects.size();i++)
		{
			text.append(database.objects.get(i).generateXml());
		}
		
		try
		{
			// Opening the stream truncates the existing file before the new bytes are written.
			FileOutputStream output = new FileOutputStream(getFile(name, context));
			output.write(cipher(Cipher.ENCRYPT_MODE, text.toString().getBytes(StandardCharsets.UTF_8)));
			output.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static synchronized void deleteDB(String name, Context context)
	{
		getDatabase(name).objects.clear();
		// With a key, the next saveDB of this empty database writes 32 bytes: the 16-byte IV and
		// one padding block.
		getFile(name, context).delete();
	}
	
	static File getFile(String name, Context context)
	{
		return new File(context.getFilesDir(), name + ".tdb");
	}
	
	/**
	 * AES/CBC under the SHA-256 of the key; the random IV is written ahead of the enciphered text.
	 */
	static byte[] cipher(int mode, byte[] data) throws Exception
	{
		if(key == null)
		{
			return data;
		}
		
		// The key is hashed again on every call; the first 16 digest bytes make a 128-bit AES key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		SecretKeySpec secret = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		
		if(mode == Cipher.ENCRYPT_MODE)
		{
			// 16 bytes is the AES block size, the IV length CBC requires. A fresh IV makes the
			// same text encrypt differently on each save.
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			aes.init(mode, secret, new IvParameterSpec(iv));
			byte[] body = aes.doFinal(data);
			// Layout is IV then body. For example, 20 bytes of text pad to 32, giving a 48-byte
			// file.
			byte[] result = Arrays.copyOf(iv, iv.length + body.length);
			System.arraycopy(body, 0, result, iv.length, body.length);
			return result;
		}
		
		// Reads the IV back from the first 16 bytes. Data shorter than that throws, and the
		// callers catch it.
		aes.init(mode, secret, new IvParameterSpec(data, 0, 16));
		return aes.doFinal(data, 16, data.length - 16);
	}
}
