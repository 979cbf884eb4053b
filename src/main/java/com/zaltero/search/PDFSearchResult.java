/*
 * Holds a searched file's path and the highlight rectangles found; the list starts empty and never
 * null.
 */
package com.zaltero.search;

import ZalteroEMBSDK.EMBJavaSupport;

import java.util.ArrayList;

public class PDFSearchResult {

	public PDFSearchResult(){
		rect = new ArrayList<EMBJavaSupport.RectangleF>();
	}
	
 public String path;
 
 public ArrayList<EMBJavaSupport.RectangleF> rect;
 
}
