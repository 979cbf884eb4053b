/*
 * Runs a background worker that serially renders page bitmaps and collects text-search hits for
 * PDF files, fed through a shared static task queue. Callers first register a path with
 * loadPDFDocument, then enqueue work with renderPDF or searchPDF; tasks for unregistered paths
 * yield a null bitmap or an empty result. The worker in run handles a copy of the queue head and
 * removes that task only afterwards, so index 0 stands for work in progress, and no insertion
 * method puts a task ahead of a non-empty queue's head. Queue edits lock taskQueue, and the public
 * static methods also lock the class.
 */
package com.bellatra.handler;

import ZalteroEMBSDK.EMBJavaSupport;

import android.graphics.Bitmap;
import android.util.Log;

import com.zaltero.search.PDFSearchResult;
import com.bellatra.reader.PDF;
import com.bellatra.service.ZalteroDoc;
import com.bellatra.service.TextDoc;
import com.bellatra.service.WrapPDFFunc;
import com.cyraren.hcknewsstand.core.Engine;

import java.util.ArrayList;
import java.util.Vector;

/**
 * PDFHandler extends Thread as a background worker for task assigned by all threads
 *
 */
public class PDFHandler extends Thread{
	
	/**
	 * run sets this true on start; once another thread sets it false the loop ends after the
	 * current drain and sleep. It is static, so it is shared by every PDFHandler instance.
	 */
	public static volatile boolean isAlive = false;
	
	/**
	 * Registry of paths that render and search will accept; a task whose path is missing here
	 * produces no bitmap or hits.
	 */
	static ArrayList<PDF> documents = new ArrayList<PDF>();
	/**
	 * Index 0 is the task the worker is handling; multi-step edits hold this object's monitor so
	 * indices stay consistent.
	 */
	static Vector<PDFHandlerTask> taskQueue = new Vector<PDFHandlerTask>();
	
	public void run()
	{
		isAlive = true;
		
		while(isAlive)
		{
			// Set once any task is taken this pass, so the gc call runs only after work and not on
			// every idle poll.
			boolean processed = false;
			while (taskQueue.size() != 0)
			{
				processed = true;
				PDFHandlerTask head = null;
				
				try
				{
					// The exact object is kept so it can be removed later even if other tasks
					// shifted; a clear between the size check and this get throws, caught below.
					head = taskQueue.get(0);
					String signature = head.getSignature();
					PDFHandlerTask task = head.clone();
					
					if (task.type == PDFHandlerTask.RENDER_PDF || 
						task.type == PDFHandlerTask.RENDER_ZOOM ||
						task.type == PDFHandlerTask.RENDER_THUMB)
					{
						Document doc;
						if (task.type == PDFHandlerTask.RENDER_THUMB)
							doc = renderDocument(task, true);
						else
							doc = renderDocument(task, false);
						
						if (doc.bitmap == null)
						{
							Log.e("PDFHANDLER", "Bitmap is NULL!");
						}
						else
						{
							try
							{
								// The result is delivered only if the head still has this
								// signature; if removeRenderTask or removeAllRenderTask dropped
								// the task meanwhile, the bitmap is discarded, and an empty queue
								// makes get(0) throw into the catch here.
								if (signature.equals(taskQueue.get(0).getSignature()))
								{
									task.callback.onRendered(doc.bitmap);
									task.callback.onRendered(doc.bitmap, doc.width, doc.height);
								}
							}
							catch(Exception e)
							{
								
							}
						}
					}
					else if (task.type == PDFHandlerTask.SEARCH)
					{
						// Search results skip the head check and always reach the callback if the
						// search returns.
						PDFSearchResult result = searchDocument(task);
						task.callback.onSearchDone(result);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				try
				{
					synchronized(taskQueue)
					{
						// Removes the task that was processed, wherever it is now; a task other
						// threads put at the head meanwhile stays for the next pass.
						taskQueue.remove(head);
					}
				}catch(Exception e){}
			}
			
			if (processed) {
				System.gc();
			}
			
			try 
			{
				// There is no wait or notify, so a newly queued task may wait up to this 10 ms
				// poll before being picked up.
				Thread.sleep(10);
			}
			catch (Exception e) 
			{
				
			}
		}
		
		isAlive = false;
	}
	
	/**
	 * Renders only page 0; returns a Document whose bitmap stays null when the path is
	 * unregistered or opening or rendering fails.
	 */
	Document renderDocument(PDFHandlerTask task, boolean thumb)
	{
		Bitmap bmp = null;
		int docWidth = 0;
		int docHeight = 0;
		
		// loadPDFDocument keeps paths unique, so this body runs at most once per call.
		for (int i=0; i<documents.size(); i++)
			if (documents.get(i).path.equals(task.path))
			{
				
				WrapPDFFunc pdf = new WrapPDFFunc();
				try
				{
					// 15 MB of fixed memory is set up per task and destroyed at the end of this
					// iteration, even after a render error; setup errors are ignored.
					pdf.InitZalteroFixedMemory(15*1024*1024);
					pdf.LoadJbig2Decoder();
					pdf.LoadJpeg2000Decoder();
				}
				catch(Exception e){
				}
				
				try{
					ZalteroDoc doc = pdf.createZalteroDoc(task.path, Engine.getDeviceCode(), task.width, task.height);
					doc.CountPages();
					
					if (doc.isValid())
					{
						docWidth = (int)doc.GetPageSizeX(0);
						docHeight = (int)doc.GetPageSizeY(0);
						
						EMBJavaSupport.Rectangle rect;
						int width, height;
						
						// A thumbnail is the whole page at its own size; otherwise the output is
						// cut to the task's width and height.
						if (thumb)
						{
							width = docWidth;
							height = docHeight;
							rect = new EMBJavaSupport.Rectangle(0, 0, width, height);
						}
						else
						{
							rect = new EMBJavaSupport.Rectangle(0, 0, task.width, task.height);
							width = task.width;
							height = task.height;
						}
				
						// Scaled offsets: x=100 with scaleX=2 gives 200, and the page is drawn at
						// -200 so that scaled point lands on the bitmap's left edge.
						int x = (int)(task.x*task.scaleX);
						int y = (int)(task.y*task.scaleY);
						
						bmp = doc.getPageBitmap(0, -x, -y, width, height, task.scaleX, task.scaleY, 0, rect);
						doc.close();
					}
					else Log.e("PDFHandler", "Error opening PDF!");
				}
				catch(Exception e)
				{
					Log.e("PDFHandler", "Err: " + e.getMessage());
				}
				
				try
				{
					pdf.DestroyZalteroFixedMemory();
				}
				catch(Exception e){}
			}
		
		return new Document(bmp, docWidth, docHeight);
	}
	
	/**
	 * Searches page 0 only, because just that page is initialized; the result keeps the path even
	 * when no document matched.
	 */
	PDFSearchResult searchDocument(PDFHandlerTask task)
	{
		PDFSearchResult searchRes = new PDFSearchResult();
		searchRes.path = task.path;
		
		for (int i=0; i<documents.size(); i++)
			if (documents.get(i).path.equals(task.path))
			{
				WrapPDFFunc pdf = new WrapPDFFunc();
				try
				{
					pdf.InitZalteroFixedMemory(10*1024*1024);			//10 MB
					pdf.LoadJbig2Decoder();
					pdf.LoadJpeg2000Decoder();
					pdf.LoadCNSFontCMap();
				}
				catch(Exception e){
				}
				
				try{
					TextDoc doc = pdf.createTextDoc(task.path, Engine.getDeviceCode(), task.width, task.height);
					doc.CountPages();
					doc.InitPage(0);
					doc.InitPDFTextPage();
					
					if (doc.isValid())
					{
						doc.setSearchText(task.searchText);
						// Each returned count is treated as the number of highlight rectangles to
						// read; FindNext gives the next count and 0 ends the loop.
						int times = doc.SearchStart();
						
						while (times != 0)
						{
							for (int j = 0; j<times; j++)
							{
								EMBJavaSupport.RectangleF draw = doc.GetHighLightMarkedRect(j);
								searchRes.rect.add(draw);
							}
							
							times = doc.FindNext();
						}
					
						doc.close();
					}
					else Log.e("PDFHandler", "Error opening PDF!");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				// This call is outside the try, so an exception here reaches run's catch and
				// onSearchDone is never called.
				pdf.DestroyZalteroFixedMemory();
			}
		
		return searchRes;
	}
	
	/**
	 * Only records the path without opening the file; duplicates are ignored, and onPDFLoaded
	 * fires on the caller's thread every time, even if the path was already present.
	 */
	public static synchronized void loadPDFDocument(String path, PDFHandlerInterface handler)
	{
		boolean consist = false;
		for (int i=0; i<documents.size(); i++)
			if (documents.get(i).path.equals(path))
				consist = true;
		
		if (!consist) {
			documents.add(new PDF(null, path));
		}
		
		handler.onPDFLoaded();
	}
	
	public static synchronized void loadPDFDocument(String path)
	{
		boolean consist = false;
		for (int i=0; i<documents.size(); i++)
			if (documents.get(i).path.equals(path))
				consist = true;
		
		if (!consist) {
			documents.add(new PDF(null, path));
		}
	}
	
	/**
	 * A request equal to a queued task is dropped, and its handler is never called for it.
	 */
	public static synchronized void renderPDF(String path, int x, int y, int width, int height, float scaleX, float scaleY, int type, PDFHandlerInterface handler)
	{
		PDFHandlerTask task = new PDFHandlerTask(type, path, x, y, width, height, scaleX, scaleY, handler);
		
		// prevent dup
		synchronized(taskQueue)
		{
			boolean consist = false;
			int i;
			for (i=0; i<taskQueue.size(); i++)
			{
				PDFHandlerTask current = taskQueue.get(i);
				// equals ignores type and callback, so a thumbnail and a page render of the same
				// region count as duplicates.
				if (current.equals(task))
					consist = true;
					
			}
		
			if (!consist)
				if (type == PDFHandlerTask.RENDER_PDF)
				{
					synchronized(taskQueue)
					{
						if (taskQueue.size() == 0)
							taskQueue.add(task);
						else
						{
							// Inserts after the run of page renders that follows the head: [H, P,
							// P, T] gives index 3, so [H, P, P, new, T].
							for (i=1; taskQueue.size()>i && taskQueue.get(i).type == PDFHandlerTask.RENDER_PDF; i++) {}
							taskQueue.add(i, task);
						}
					}
				}
				else if (type == PDFHandlerTask.RENDER_ZOOM)
				{
					synchronized(taskQueue)
					{
						if (taskQueue.size() == 0)
							taskQueue.add(task);
						else
						{
							// Zoom renders queue the same way, behind any zoom tasks directly
							// after the head.
							for (i=1; taskQueue.size()>i && taskQueue.get(i).type == PDFHandlerTask.RENDER_ZOOM; i++) {}
							taskQueue.add(i, task);
						}
					}
				}
				else
				{
					// Thumbnails and any other type go to the back.
					taskQueue.add(task);		
				}
		}
	}
	
	/**
	 * No duplicate check; each search goes right after the head, ahead of pending renders, so two
	 * quick searches run in reverse order.
	 */
	public static synchronized void searchPDF(String path, String searchText, int width, int height, PDFHandlerInterface handler)
	{
		PDFHandlerTask task = new PDFHandlerTask(PDFHandlerTask.SEARCH, path, searchText, width, height, handler);
		
		synchronized(taskQueue)
		{
			if (taskQueue.size() == 0) {
				taskQueue.add(task);
			}
			else {
				taskQueue.add(1, task);
			}
		}
	}
	
	/**
	 * Matches tasks of any type, the head included; a removed head that is still rendering then
	 * loses its callback unless the new head has the same signature.
	 */
	public static synchronized void removeRenderTask(String path, int width, int height)
	{
		ArrayList<Integer> toBeRemoved = new ArrayList<Integer>();
		
		synchronized(taskQueue)
		{
			for (int i=0; i<taskQueue.size(); i++)
			{
				PDFHandlerTask current = taskQueue.get(i);
				if (current.path.equals(path) && current.height == height && current.width == width)
					toBeRemoved.add(i);
			}
			
			// Removing in descending order keeps the earlier stored indices valid; the int cast
			// selects remove(int) rather than remove(Object).
			if (toBeRemoved.size() != 0)
				for (int i = toBeRemoved.size()-1; i>=0; i--)
					taskQueue.remove((int)toBeRemoved.get(i));
		}
	}
	
	/**
	 * With firstTaskAsHeader true the in-progress head at index 0 is spared; any type value
	 * matches, SEARCH included.
	 */
	public static synchronized void removeRenderTaskByType(int type, boolean firstTaskAsHeader)
	{
		synchronized(taskQueue)
		{
			ArrayList<Integer> toBeRemoved = new ArrayList<Integer>();
			for (int i=0; i<taskQueue.size(); i++)
			{
				boolean process = true;
				if (i == 0)
					if (firstTaskAsHeader)
						process = false;
				
				if (process)
				{
					PDFHandlerTask current = taskQueue.get(i);
					if (current.type == type)
						toBeRemoved.add(i);
				}
			}
			
			if (toBeRemoved.size() != 0)
				for (int i = toBeRemoved.size()-1; i>=0; i--)
					taskQueue.remove((int)toBeRemoved.get(i));
		}
	}
	
	/**
	 * Drops queued tasks whose path is not in validPath, optionally sparing the head.
	 */
	public static synchronized void removeRenderTaskNotInPathList(ArrayList<String> validPath, boolean firstTaskAsHeader)
	{
		synchronized(taskQueue)
		{
			ArrayList<Integer> toBeRemoved = new ArrayList<Integer>();
			for (int i=0; i<taskQueue.size(); i++)
			{
				boolean process = true;
				if (i == 0)
					if (firstTaskAsHeader)
						process = false;
				
				if (process)
				{
					PDFHandlerTask current = taskQueue.get(i);
					if (!validPath.contains(current.path))
						toBeRemoved.add(i);
				}
			}
			
			if (toBeRemoved.size() != 0)
				for (int i = toBeRemoved.size()-1; i>=0; i--)
					taskQueue.remove((int)toBeRemoved.get(i));
		}
	}
	
	public static synchronized void removeAllRenderTask()
	{
		// kosongkan antrian task untuk render PDF pada queue
		
		synchronized(taskQueue)
		{
			// This also drops the head, so a render in progress is discarded by run's head check,
			// and run's later removal finds nothing to remove.
			taskQueue.clear();
		}
	}
	
	public static synchronized void removeAllDocuments()
	{
		// unload semua dokumen
		documents.clear();
	}
	
	/**
	 * The head counts too, so a task being processed is reported as queued.
	 */
	public static synchronized boolean isRenderTaskInQueue(String path, int type)
	{
		synchronized(taskQueue)
		{
			for (int i=0; i<taskQueue.size(); i++)
			{
				PDFHandlerTask current = taskQueue.get(i);
				if (current.path.equals(path) && current.type == type)
					return true;
			}
			return false;
		}
	}
	
	/**
	 * Only type RENDER_PDF triggers anything; tasks are matched by path alone, whatever their
	 * type. [H, a, X1, b, X2] becomes [H, X2, X1, a, b].
	 */
	public static synchronized void pushRenderTaskToFront(String path, int type)
	{
		if (type == PDFHandlerTask.RENDER_PDF)
		{
			synchronized(taskQueue)
			{
				if (taskQueue.size() == 0)
					return;
				
				for (int i=1; i<taskQueue.size(); i++)
				{
					PDFHandlerTask current = taskQueue.get(i);
					if (current.path.equals(path))
					{
						taskQueue.remove(i);
						taskQueue.add(1, current);
					}
				}
			}
		}
	}
	
	/**
	 * Result of renderDocument: width and height are page 0's size, left at 0 when the file could
	 * not be opened.
	 */
	public static class Document{
		public Document(Bitmap bmp, int width, int height){
			bitmap = bmp;
			this.width = width;
			this.height = height;
		}
		
		Bitmap bitmap;
		int width;
		int height;
	}

}
