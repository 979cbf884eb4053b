package com.mellavan.netlib;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Plain HTTP requests, each on a thread of its own; the answer or the failure goes to the adapter
 * on that thread.
 */
public class NetManager
{
	/**
	 * Milliseconds, used for both connecting and each read.
	 */
	static int TIMEOUT = 30000;
	
	/**
	 * Sends the pairs as an application/x-www-form-urlencoded POST and hands the body's text to
	 * onGetResult(String).
	 */
	public static void postHtml(final String url, final List<NameValuePair> data, final WebRequestAdapter adapter)
	{
		// Each request runs on a new thread, and the adapter is called on it, not on the main
		// thread.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					StringBuilder form = new StringBuilder();
					for(int i = 0;i < data.size();i++)
					{
						// Pairs are joined with '&', and names and values are encoded as UTF-8, so
						// "a b" goes out as "a+b".
						if(i != 0) form.append('&');
						form.append(URLEncoder.encode(data.get(i).getName(), "UTF-8"));
						form.append('=');
						// a null value is sent as an empty field
						String value = data.get(i).getValue();
						form.append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
					}
					
					HttpURLConnection connection = open(url);
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream output = connection.getOutputStream();
					output.write(form.toString().getBytes("UTF-8"));
					output.close();
					
					adapter.onGetResult(new String(read(connection), "UTF-8"));
				}
				catch(Exception e)
				{
					// String.valueOf turns a null message into "null", so onError never receives
					// null.
					adapter.onError(String.valueOf(e.getMessage()));
				}
			}
		}.start();
	}
	
	/**
	 * Fetches url with a GET and hands its bytes to onGetResult(byte[]).
	 */
	public static void getBinary(final String url, final WebRequestAdapter adapter, boolean useCache)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					adapter.onGetResult(read(open(url)));
				}
				catch(Exception e)
				{
					adapter.onError(String.valueOf(e.getMessage()));
				}
			}
		}.start();
	}
	
	static HttpURLConnection open(String url) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}
	
	/**
	 * The body of a 2xx answer; any other status throws with the status line.
	 */
	static byte[] read(HttpURLConnection connection) throws Exception
	{
		int status = connection.getResponseCode();
		// Only 200 to 299 passes; a 304 or a redirect status left unfollowed throws.
		if(status / 100 != 2)
		{
			throw new Exception("HTTP " + status + " " + connection.getResponseMessage());
		}
		
		InputStream input = connection.getInputStream();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while((read = input.read(buffer)) != -1)
		{
			output.write(buffer, 0, read);
		}
		input.close();
		// The connection is closed once the whole body is read.
		connection.disconnect();
		return output.toByteArray();
	}
}
