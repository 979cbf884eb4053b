/*
 * One queued render or search job: type, path, region, scale and callback. equals and getSignature
 * compare different field sets, for duplicate checks and head-change checks; clone copies what its
 * type's constructor sets.
 */
package com.bellatra.handler;

public class PDFHandlerTask {
	/**
	 * These are plain mutable statics; PDFHandler compares task types against them.
	 */
	public static int RENDER_PDF = 1;
	public static int RENDER_THUMB = 2;
	public static int RENDER_ZOOM = 3;
	public static int SEARCH = 4;
	
	public int type;
	public String path;
	int x = 0, y = 0, width = 0, height = 0;
	public PDFHandlerInterface callback;
	
	String searchText;
	
	public PDFHandlerTask(int type, String path, int x, int y, int width, int height, float scaleX, float scaleY, PDFHandlerInterface callback)
	{
		this.type = type;
		this.path = path;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.callback = callback;
	}
	
	public PDFHandlerTask(int type, String path, String searchText, int width, int height, PDFHandlerInterface callback)
	{
		this.type = type;
		this.path = path;
		this.width = width;
		this.height = height;
		this.searchText = searchText;
		this.callback = callback;
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so Vector.remove(Object) still matches by
	 * identity.
	 */
	public boolean equals(PDFHandlerTask task)
	{
		return this.path.equals(task.path) && this.width == task.width && this.height == task.height &&
			this.x == task.x && this.y == task.y && this.scaleX == task.scaleX && this.scaleY == task.scaleY;
	}
	
	/**
	 * Fields are concatenated without separators and exclude x, y and scale: type 1, "a.pdf", 800,
	 * 600 gives "1a.pdf800600".
	 */
	public String getSignature()
	{
		String signature = "";
		signature += type;
		signature += path;
		signature += width;
		signature += height;
		
		return signature;
	}
	
	float scaleX = 0, scaleY = 0;
	public int groupSize = 0;
	public int groupMemberId = 0;
	
	/**
	 * groupSize and groupMemberId are not copied and come back as 0.
	 */
	public PDFHandlerTask clone()
	{
		if (type == PDFHandlerTask.SEARCH)
			return new PDFHandlerTask(type, path, searchText, width, height, callback);
		return new PDFHandlerTask(type, path, x, y, width, height, scaleX, scaleY, callback);
	}
}
