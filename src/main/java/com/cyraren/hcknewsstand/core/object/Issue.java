/*
 * Models one issue and manages its files under <SD card>/hcknewsstand/<titleID>/<id>. That folder
 * holds page files named "<page>.hck", an "update.dat" stamp, and two packages: thumb.bs for page
 * thumbnails and cover.bs for the colour and greyscale covers. The page helpers walk pages
 * 1..totalPage to count files, list missing downloads, or read and write single pages. The cover
 * and thumbnail helpers open the packages lazily through createPackageFile, and updateLastUpdate
 * pairs with requiresUpdate to detect a newer updatedDate or a changed page count.
 */
package com.cyraren.hcknewsstand.core.object;

import android.graphics.Bitmap;
import android.util.Log;

import com.cyraren.hcknewsstand.core.BitmapLoaderInterface;
import com.cyraren.hcknewsstand.core.Downloader;
import com.cyraren.hcknewsstand.core.Engine;
import com.cyraren.hcknewsstand.core.Env;
import com.cyraren.hcknewsstand.core.FileLoader;
import com.cyraren.hcknewsstand.core.FileLoaderInterface;
import com.mellavan.bspackager.BSPackage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class Issue {
	public String url;
	public int titleID;
	public long publicationDate;
	public long updatedDate;
	public int id;
	public int totalPage;
	public String name = "Sample";
	public String subscriptionUniqueId;
	public int lastSeenPage = 1;
	
	public ArrayList<String> category = new ArrayList<String>( );
	public ArrayList<Integer> bookmark = new ArrayList<Integer>( );
	
	/**
	 * Joins id and titleID with a dash; for example, id 12 and titleID 5 give "12-5".
	 */
	public String getUniqueId(){
		return id+"-"+titleID;
	}
	
	public static String getSDCard ( ){
		return Env.getSDPath();
	}

	/**
	 * Both packages stay null until createPackageFile runs, and become null again after
	 * removeFromDisk.
	 */
	BSPackage fileThumb = null;
	BSPackage fileCover = null;
	
	public Bitmap cachedCoverPage = null;
	public Bitmap cachedGreyscaledCoverPage;
	public Bitmap cachedRenderedCoverPage = null;
	public int cachedRenderedCoverPageProgress = -1;
	
	/**
	 * Creates each folder level separately because mkdir makes only one directory. The packages
	 * are then bound to thumb.bs and cover.bs inside the issue folder.
	 */
	public void createPackageFile(  ){
		File folder = new File( getSDCard()+"/hcknewsstand" );
		File titleFolder = new File( getSDCard()+"/hcknewsstand/"+titleID );
		File folderIssue = new File( getSDCard()+"/hcknewsstand/"+titleID+"/"+id );
		
		if ( !folder.exists() ) folder.mkdir();
		if ( !titleFolder.exists() ) titleFolder.mkdir();
		if ( !folderIssue.exists() ) folderIssue.mkdir();
		
		File thumb = new File( getSDCard() , "hcknewsstand/"+titleID+"/"+id+"/thumb.bs" );
		this.fileThumb = new BSPackage( thumb.getAbsolutePath( ) );
		
		File cover = new File( getSDCard() , "hcknewsstand/"+titleID+"/"+id+"/cover.bs" );
		this.fileCover = new BSPackage( cover.getAbsolutePath( ) );
	}
	
	public Bitmap getCachedCover(){
		return Bitmap.createBitmap(cachedCoverPage);
	}
	
	public void setCachedCover(Bitmap bitmap){
		cachedCoverPage = Bitmap.createBitmap(bitmap);
	}
	
	public Bitmap getCachedGreyscaledCover(){
		return Bitmap.createBitmap( cachedGreyscaledCoverPage );
	}
	
	public void setCachedGreyscaledCover(Bitmap bitmap){
		cachedGreyscaledCoverPage = Bitmap.createBitmap( bitmap );
	}
	
	public Bitmap getCachedRenderedCover(){
		return Bitmap.createBitmap(cachedRenderedCoverPage);
	}
	
	public void setCachedRenderedCover(Bitmap bitmap){
		cachedRenderedCoverPage = Bitmap.createBitmap(bitmap);
	}
	
	/**
	 * Returns true only when every page file from 1 to totalPage exists; with a totalPage of 0 it
	 * returns true at once.
	 */
	public boolean isFilesCompleted( ){
		int count = countCompletedFile();
		return count == totalPage;
	}
	
	public int countCompletedFile(  ){
		int count =  0;
		
		File folder = new File ( getDir() );
		
		for ( int i = 0; i < totalPage; i++ ){
			File file = new File( folder , getPartname( i + 1 ) );
			if ( file.exists() ) count++;
		}
		
		return count;
	}
	
	/**
	 * Builds one Downloader.Task per missing page, so a rerun after a partial download requests
	 * only the gaps. For example, a totalPage of 4 with 1.hck and 3.hck present yields tasks for
	 * pages 2 and 4.
	 */
	public ArrayList < Downloader.Task > generateDownloadTasks(  ){
		ArrayList < Downloader.Task > tasks = new ArrayList < Downloader.Task > ( );
		
		File folder = new File ( getDir() );
		
		for ( int i = 0; i < totalPage; i++ ){
			File file = new File( folder , getPartname( i + 1 ) );
			if ( !file.exists() ) tasks.add( new Downloader.Task( id , titleID , ( i + 1 ) ) );
		}
		
		return tasks;
	}
	
	/**
	 * Pages are 1-based; page 3 maps to "3.hck".
	 */
	public String getPartname( int page ){
		return page+".hck";
	}
	
	/**
	 * Returns true once an asynchronous FileLoader has started for an existing page file, and the
	 * data arrives later through callback. False means the file was missing or the lookup threw.
	 */
	public boolean getPDF( int page , FileLoaderInterface callback ){
		boolean found = false;
		
		try{
			File folder = new File ( getDir() );
			File file = new File ( folder , getPartname( page ) );
			
			if ( file.exists( ) == true ){
				FileLoader loader = new FileLoader( file.getAbsolutePath() , callback );
				loader.start();
				found = true;
			}
		} catch ( Exception e ){}
		
		return found;
	}
	
	/**
	 * Returns the absolute path of the page file, or null when the file doesn't exist.
	 */
	public String getPDFPath( int page ){
		String path = null;
		
		try{
			File folder = new File ( getDir() );
			File file = new File ( folder , getPartname( page ) );
			
			if ( file.exists( ) == true ){
				path = file.getAbsolutePath( );
			}
		} catch ( Exception e ){}
		
		return path;
	}
	
	/**
	 * Replaces any existing file for the page; failures are only logged.
	 */
	public void savePDF( byte[] pdfData , int currentPage ){
		try{
			File folder = new File ( getDir() );
			File file = new File ( folder , getPartname( currentPage ) );
			FileOutputStream fop = new FileOutputStream( file );
			
			if ( file.exists() == false){
				file.createNewFile();
			}
			
			fop.write( pdfData );
			fop.flush();
			fop.close();
		} catch ( Exception e ){
			Log.e("Save" , e .getMessage() );
		}
	}
	
	/**
	 * Starts loading only when both cover.jpg and cover_grey.jpg are in the package, so a
	 * half-saved cover returns false and callback is never called. Otherwise the CoverLoadHandler
	 * chain starts from a new thread and ends with callback.onBitMapLoaded().
	 */
	public boolean getCoverImage( BitmapLoaderInterface callback ){
		if ( fileCover == null ) createPackageFile( );
		
		boolean isLoading = false;
				
		if ( fileCover.isFileExist( "cover.jpg" ) == true && fileCover.isFileExist( "cover_grey.jpg" ) == true){
			isLoading = true;
			
			class Loader extends Thread{
				CoverLoadHandler handler;
				
				public Loader( CoverLoadHandler handler ){
					this.handler = handler;
				}
				
				@Override
				public void run() {
					handler.execute();
				}
			}
			Loader loader = new Loader(new CoverLoadHandler(this, callback));
			loader.start();
		}
		
		return isLoading;
	}

	/**
	 * Scales both bitmaps to Engine.COVERPAGE_WIDTH by Engine.COVERPAGE_HEIGHT and stores them as
	 * quality-100 JPEGs under the two names that getCoverImage checks. Any failure is silently
	 * dropped.
	 */
	public void saveCoverImage( Bitmap bitmapBeforeResize , Bitmap grey ){
		try{
			if ( fileCover == null ) createPackageFile( );
			
			Bitmap bmp = Bitmap.createScaledBitmap( bitmapBeforeResize, Engine.COVERPAGE_WIDTH, Engine.COVERPAGE_HEIGHT ,true);
			Bitmap bmpGrey = Bitmap.createScaledBitmap( grey, Engine.COVERPAGE_WIDTH, Engine.COVERPAGE_HEIGHT ,true);
			
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG,100, blob);
			byte[] data =  blob.toByteArray();
			
			ByteArrayOutputStream blob2 = new ByteArrayOutputStream();
			bmpGrey.compress(Bitmap.CompressFormat.JPEG,100, blob2);
			byte[] dataGrey =  blob2.toByteArray();
			
			fileCover.addFile( "cover.jpg" , data );
			fileCover.addFile( "cover_grey.jpg" , dataGrey );
		} catch ( Exception e ){}
	}
	
	/**
	 * Thumbnails are keyed by page; for example, page 7 is stored as "thumb7.jpg" in thumb.bs.
	 */
	public void savePageThumbnail( int page , byte[] data ){
		try{
			if ( fileThumb == null ) createPackageFile( );
			fileThumb.addFile( "thumb"+page+".jpg" , data );
		} catch ( Exception e ){
		}
	}
	
	/**
	 * Returns null when the package can't be opened or the entry lookup throws.
	 */
	public byte[] getPageThumbnail ( int page ){
		byte[] data = null;
		
		try{
			if ( fileThumb == null ) createPackageFile( );
			data = fileThumb.getFileInBytes( "thumb"+page+".jpg" );
		} catch ( Exception e ){
		}
		
		return data;
	}
	
	/**
	 * Deletes the files directly inside the issue folder and drops both package handles. The next
	 * cover or thumbnail call then reopens them through createPackageFile.
	 */
	public void removeFromDisk( ){
		File folder = new File( getDir() );
		String[] children = folder.list( );
		
		for ( int i = 0; i < children.length ; i++ ){
			new File( folder, children[i] ).delete( );
		}

		fileThumb = null;
		fileCover = null;
	}
	
	public boolean havePDFPage( int page ){
		File folder = new File( getDir() );
		File fileIts = new File( folder, getPartname( page ));
		
		return fileIts.exists();
	}
	
	public String getDir(){
		return getSDCard()+"/hcknewsstand/"+titleID+"/"+id;
	}
	
	/**
	 * Sums the lengths of the entries directly inside the issue folder.
	 */
	public long getDiskUsage(  ){
		long totalSize = 0;
		File folder = new File( getDir() );
		String[] children = folder.list( );
		
		for ( int i = 0; i < children.length ; i++ ){
			long size = new File( folder, children[i] ).length( );
			totalSize += size;
		}
		return totalSize;
	}
	
	/**
	 * Write errors are ignored, and a missing stamp later makes requiresUpdate return false.
	 */
	public void updateLastUpdate( ){
		File folder = new File( getDir() );
		File lastUpdate = new File( folder , "update.dat" );
		// Stored as "<timestamp>;<totalPage>"
		String dateValue = System.currentTimeMillis( )+";"+totalPage;

		try{
			FileOutputStream fos = new FileOutputStream( lastUpdate ); 
			fos.write(dateValue.getBytes());
			fos.flush();
			fos.close();
		} catch ( Exception e ){
			
		}
	}
	
	/**
	 * Parses update.dat back into the saved time and page count. Returns true when the saved time
	 * is older than updatedDate or the saved count differs from totalPage. For example, "1000;20"
	 * with an updatedDate of 1500 gives true, and with an updatedDate of 900 and a totalPage of 20
	 * gives false. Any read or parse error, including a missing file, returns false.
	 */
	public boolean requiresUpdate( ){
		File folder = new File( getDir() );
		File lastUpdate = new File( folder , "update.dat" );
		Log.v ( "Track" , "Before enter");
		try{
			FileInputStream fis = new FileInputStream( lastUpdate );
			ByteArrayOutputStream bos = new ByteArrayOutputStream( ); 
			byte[] buf = new byte[1024]; 

			// Reads the whole file in 1024-byte chunks until read returns -1.
			while (true){
				int readNum = fis.read(buf); 
				
				if ( readNum == -1 ) break;
				bos.write(buf, 0, readNum);
			}
			
			bos.flush();
			byte[] result = bos.toByteArray(); 
			bos.close();
			fis.close( );
			
			String text = new String( result );
			String sDate  = text.substring( 0 , text.indexOf(";") );
			text = text.replaceAll( sDate+";" , "" );
			String sPageCount = text;
			
			long date = Long.parseLong( sDate );
			Log.v ( "Track >>>>>>>" , "After enter");
			Log.v ( "value >>>>>>>" , Long.toString(date));
			Log.v ( "updatedDate >>>>>>>" , Long.toString(updatedDate));
			if ( date < updatedDate ) return true;
			
			int pages = Integer.parseInt ( sPageCount );
			if ( pages != totalPage ) return true;
			
		} catch ( Exception e ){
			e.printStackTrace ( );
		}
		
		return false;
	}
	
}
