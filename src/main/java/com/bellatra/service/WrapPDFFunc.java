package com.bellatra.service;

import ZalteroEMBSDK.EMBJavaSupport;

import com.bellatra.exception.fileAccessException;
import com.bellatra.exception.formatException;
import com.bellatra.exception.memoryException;
import com.bellatra.exception.passwordException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.FileNotFoundException;

/**
 * The engine's session for one task: its memory bound, and the documents opened under it. The
 * engine's errors come out as the com.bellatra.exception classes.
 */
public class WrapPDFFunc {

	/**
	 * 0 until InitZalteroFixedMemory, and 0 again after DestroyZalteroFixedMemory; each open
	 * passes the value in force at that moment.
	 */
	long fixedMemory = 0;

	public void InitZalteroFixedMemory(int bytes) {
		fixedMemory = bytes;
	}

	public void DestroyZalteroFixedMemory() {
		fixedMemory = 0;
	}

	// The engine decodes JBIG2, JPEG 2000 and CJK font maps through its own filters; there is
	// nothing to load before a document opens.
	public void LoadJbig2Decoder() {
	}

	public void LoadJpeg2000Decoder() {
	}

	public void LoadCNSFontCMap() {
	}

	/**
	 * Opens path for rendering, its pages fitted to width x height.
	 */
	public ZalteroDoc createZalteroDoc(String path, String password, int width, int height) throws fileAccessException, passwordException, formatException, memoryException {
		return new ZalteroDoc(open(path, password), width, height);
	}

	/**
	 * Opens path for text search, its pages fitted to width x height.
	 */
	public TextDoc createTextDoc(String path, String password, int width, int height) throws fileAccessException, passwordException, formatException, memoryException {
		return new TextDoc(open(path, password), width, height);
	}

	PDDocument open(String path, String password) throws fileAccessException, passwordException, formatException, memoryException {
		try {
			// The catches run from most to least specific, so each cause keeps its own exception.
			return EMBJavaSupport.openDocument(path, password, fixedMemory);
		} catch (FileNotFoundException e) {
			throw new fileAccessException(path);
		} catch (InvalidPasswordException e) {
			throw new passwordException(path);
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is an Error, not an Exception, so the last catch would not take it.
			throw new memoryException(path);
		} catch (Exception e) {
			// Any other failure to open is reported as a format error, with its message.
			throw new formatException(path + ": " + e.getMessage());
		}
	}
}
