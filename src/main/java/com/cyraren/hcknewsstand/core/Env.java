/*
 * Finds and caches in the static path the storage root the app should use. It scans the sibling
 * directories of the primary external storage root for one holding an "hcknewsstand" folder, takes
 * that volume's root, and otherwise falls back to the primary root. Once path is set, it is never
 * recomputed. onRequestPermissionsResult repeats the same scan after storage permission is
 * granted, in case an earlier scan could not list the directories.
 */
package com.cyraren.hcknewsstand.core;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class Env {

    public static String path = null;
    public static Activity activity = null;

    /**
     * Compared against the incoming request code in onRequestPermissionsResult.
     */
    static Integer REQUEST_READWRITE_STORAGE = 100;

    public static String getSDPath() {
        if (path == null) {
            File sd = Environment.getExternalStorageDirectory();
            File mnt = new File(sd.getParent());
            // listFiles returns null when a directory cannot be read, such as before storage
            // permission is granted, which is why the result is checked.
            File[] files = mnt.listFiles();

            System.out.println("<>" + sd);
            System.out.println("<>" + mnt);


            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // The primary volume itself is skipped here; it is used only as the fallback
                    // below.
                    if (!files[i].getName().equals(sd.getName())) {
                        File[] children = files[i].listFiles();
                        if (children != null) {
                            for (int j = 0; j < children.length; j++) {
                                if (children[j].isDirectory() && children[j].getName().equals("hcknewsstand")) {
                                    // Stores the volume root that holds the folder, not the folder
                                    // itself; the break leaves only the inner loop, so a later
                                    // matching volume replaces an earlier one.
                                    path = files[i].getAbsolutePath();
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // The primary external storage root, unless the scan found the app's folder elsewhere.
            if (path == null) path = sd.getAbsolutePath();
        }

        return path;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The Integer request code is unboxed, so this compares values.
        if (requestCode == REQUEST_READWRITE_STORAGE) {

            // Only the first grant result is checked, and the scan runs only if no path has been
            // cached yet.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                System.out.println("<>Granted");

                if(path == null) {
                    File sd = Environment.getExternalStorageDirectory();
                    File mnt = new File(sd.getParent());
                    File[] files = mnt.listFiles();

                    System.out.println("<>" + sd);
                    System.out.println("<>" + mnt);
                    System.out.println("<>" + files);

                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            if (!files[i].getName().equals(sd.getName())) {
                                File[] children = files[i].listFiles();
                                if (children != null) {
                                    for (int j = 0; j < children.length; j++) {
                                        if (children[j].isDirectory() && children[j].getName().equals("hcknewsstand")) {
                                            path = files[i].getAbsolutePath();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (path == null) path = sd.getAbsolutePath();

                }
            }else{
                System.out.println("<>DENIED");
            }
        }
    }
}
