/*
 * Single callback that receives a loaded file's full contents, called on the loader's background
 * thread.
 */
package com.cyraren.hcknewsstand.core;

public interface FileLoaderInterface {
    public void onFileLoaded(byte[] data);
}
