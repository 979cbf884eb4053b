package com.mellavan.netlib;

/**
 * Receives the answer of one NetManager request, on that request's own thread; every callback is
 * a no-op, so subclasses override only what they need.
 */
public abstract class WebRequestAdapter
{
	/**
	 * postHtml answers through this text form, getBinary through the byte form below.
	 */
	public void onGetResult(String result)
	{
	}
	
	public void onGetResult(byte[] result)
	{
	}
	
	public void onError(String msg)
	{
	}
}
