package com.bellatra.service;

import ZalteroEMBSDK.EMBJavaSupport;

import com.bellatra.exception.errorException;
import com.bellatra.exception.noTextOnPageException;
import com.bellatra.exception.parameterException;
import com.bellatra.exception.statusException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.TextPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * A document opened for text search, sized as a ZalteroDoc: InitPage picks the page, InitPDFTextPage reads its text,
 * then SearchStart and FindNext step through the matches of the search text. Each match's
 * rectangles are in the space of the width x height the document was opened with.
 */
public class TextDoc extends ZalteroDoc {

	/**
	 * page stays -1 until InitPage, and current stays -1 until SearchStart.
	 */
	int page = -1;
	boolean textRead = false;
	String searchText = null;
	List<List<EMBJavaSupport.RectangleF>> matches = null;
	int current = -1;

	TextDoc(PDDocument document, int width, int height) {
		super(document, width, height);
	}

	@Override
	public boolean isValid() {
		return super.isValid() && textRead;
	}

	public void InitPage(int page) throws parameterException {
		// pageCount is 0 until CountPages runs, so before that every page is rejected.
		if (page < 0 || page >= pageCount) throw new parameterException("page " + page);
		this.page = page;
		// A new page has to have its text read again before it can be searched.
		textRead = false;
	}

	/**
	 * Reads the page's text; a page with none throws noTextOnPageException.
	 */
	public void InitPDFTextPage() throws statusException, noTextOnPageException, errorException {
		if (page < 0) throw new statusException("No page");
		try {
			// This only tests whether the page has any text; the positions list is not kept.
			if (EMBJavaSupport.pageText(document, page, new ArrayList<TextPosition>()).trim().length() == 0)
				throw new noTextOnPageException("page " + page);
		} catch (java.io.IOException e) {
			throw new errorException(e.getMessage());
		}
		textRead = true;
	}

	public void setSearchText(String text) {
		searchText = text;
		// New search text drops the old matches, so FindNext throws until SearchStart runs again.
		matches = null;
	}

	/**
	 * Finds every match from the top of the page; the number of rectangles of the first, or 0.
	 */
	public int SearchStart() throws statusException, errorException {
		if (!textRead || searchText == null) throw new statusException("No page text or search text");
		try {
			matches = EMBJavaSupport.findText(document, page, searchText);
		} catch (java.io.IOException e) {
			throw new errorException(e.getMessage());
		}
		current = 0;
		return current < matches.size() ? matches.get(current).size() : 0;
	}

	/**
	 * Moves to the next match; the number of its rectangles, or 0 when there is none.
	 */
	public int FindNext() throws statusException {
		if (matches == null) throw new statusException("No search started");
		// current stops at matches.size(), so once past the last match every further call returns
		// 0.
		if (current < matches.size()) current++;
		return current < matches.size() ? matches.get(current).size() : 0;
	}

	/**
	 * Rectangle index of the current match, scaled from points to the opened size.
	 */
	public EMBJavaSupport.RectangleF GetHighLightMarkedRect(int index) throws parameterException {
		// After the last match there is no current match, so every index is rejected.
		if (matches == null || current >= matches.size() || index < 0 || index >= matches.get(current).size())
			throw new parameterException("rect " + index);
		float[] size = EMBJavaSupport.pageSize(document, page);
		// Points to opened size: a 612 x 792 page opened at 1224 x 1584 gives sx = sy = 2.
		float sx = width / size[0];
		float sy = height / size[1];
		EMBJavaSupport.RectangleF rect = matches.get(current).get(index);
		return new EMBJavaSupport.RectangleF(rect.left * sx, rect.top * sy, rect.right * sx, rect.bottom * sy);
	}

}
