/*
 * Fetches one named entry from a BSPackage as bytes on its own thread and passes them to the
 * callback from that thread. Any exception is printed, and the callback is then skipped.
 */
package com.cyraren.hcknewsstand.core;

import com.mellavan.bspackager.BSPackage;

public class FileLoaderBS extends Thread {

    String filename;
    BSPackage file;
    FileLoaderInterface callback;

    public FileLoaderBS(BSPackage file, String filename, FileLoaderInterface callback) {
        this.file = file;
        this.filename = filename;
        this.callback = callback;
    }

    public void run() {
        try {
            callback.onFileLoaded(file.getFileInBytes(filename));
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }
}
