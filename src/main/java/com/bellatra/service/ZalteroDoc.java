package com.bellatra.service;

import ZalteroEMBSDK.EMBJavaSupport;

import android.graphics.Bitmap;

import com.bellatra.exception.errorException;
import com.bellatra.exception.memoryException;
import com.bellatra.exception.parameterException;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * A document opened for rendering. Every page is fitted to the width x height it was opened with,
 * so that is each page's size, and a render at scale 1 from offset 0,0 shows the whole page.
 */
public class ZalteroDoc {

	PDDocument document;
	int width, height;
	/**
	 * 0 until CountPages runs, so until then isValid is false and getPageBitmap rejects every
	 * page.
	 */
	int pageCount = 0;

	ZalteroDoc(PDDocument document, int width, int height) {
		this.document = document;
		this.width = width;
		this.height = height;
	}

	public int CountPages() {
		pageCount = EMBJavaSupport.countPages(document);
		return pageCount;
	}

	public boolean isValid() {
		return document != null && pageCount > 0;
	}

	/**
	 * Every page reports the same fitted size, whatever its own size in points.
	 */
	public float GetPageSizeX(int page) {
		return width;
	}

	public float GetPageSizeY(int page) {
		return height;
	}

	/**
	 * The page scaled by scaleX, scaleY and moved by x, y, into a bitmap of rect's size whose top
	 * left is rect's.
	 */
	public Bitmap getPageBitmap(int page, int x, int y, int width, int height, float scaleX, float scaleY, int rotate, EMBJavaSupport.Rectangle rect) throws parameterException, memoryException, errorException {
		// The bitmap's size comes from rect; the width and height parameters are only checked for
		// being positive.
		int bitmapWidth = rect.right - rect.left;
		int bitmapHeight = rect.bottom - rect.top;
		if (page < 0 || page >= pageCount || bitmapWidth <= 0 || bitmapHeight <= 0 || width <= 0 || height <= 0) {
			throw new parameterException("page " + page + ", " + bitmapWidth + "x" + bitmapHeight);
		}
		try {
			float[] size = EMBJavaSupport.pageSize(document, page);
			// points to pixels of the fitted page, then the asked scale
			float fitX = this.width / size[0] * scaleX;
			float fitY = this.height / size[1] * scaleY;
			// The page's offset is taken relative to rect's top left, which is the bitmap's 0,0.
			int[] pixels = EMBJavaSupport.renderPage(document, page, bitmapWidth, bitmapHeight, x - rect.left, y - rect.top, fitX, fitY);
			return Bitmap.createBitmap(pixels, bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			throw new memoryException("page " + page);
		} catch (Exception e) {
			throw new errorException("page " + page + ": " + e.getMessage());
		}
	}

	public void close() {
		EMBJavaSupport.closeDocument(document);
	}
}
