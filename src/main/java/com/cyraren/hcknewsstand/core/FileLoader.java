/*
 * Reads a whole file into memory on its own thread, in 8 KB chunks, then hands the bytes to the
 * callback from that same thread. If anything fails, the stack trace is printed and the callback
 * is never called.
 */
package com.cyraren.hcknewsstand.core;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileLoader extends Thread {

    String filename;
    FileLoaderInterface callback;

    public FileLoader(String filename, FileLoaderInterface callback) {
        this.filename = filename;
        this.callback = callback;
    }

    public void run() {
        try {
            InputStream is = new FileInputStream(filename);
            byte[] buffer = new byte[8192];
            int read;
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            while ((read = is.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }

            is.close();

            // The callback runs on this loader thread, not the UI thread.
            callback.onFileLoaded(output.toByteArray());
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }
}
