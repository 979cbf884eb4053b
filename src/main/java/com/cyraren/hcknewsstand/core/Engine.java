/*
 * Static helpers shared across the app: the Context in the static field must be set through
 * setContext before getDeviceCode, isOnline or isConnectedToWiFi runs. Beyond network and device
 * queries, it turns issue lists into the year, month, category and title filters the UI offers,
 * using the month table to map Calendar months to three-letter labels. It also measures free
 * storage, hashes text to SHA-1 hex, and copies a Title into Intent extras and back under one
 * shared set of keys.
 */
package com.cyraren.hcknewsstand.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.view.Display;

import com.cyraren.hcknewsstand.core.object.Issue;
import com.cyraren.hcknewsstand.core.object.IssueDate;
import com.cyraren.hcknewsstand.core.object.Title;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;

public class Engine {

    public static boolean DEMO_BUILD = true;

    public static String ZALTERO_SERIAL_NUMBER = "YOUR_ZALTERO_SERIAL_NUMBER";
    public static String ZALTERO_SERIAL_CODE = "YOUR_ZALTERO_SERIAL_CODE";
    /**
     * PDFDownloadHandler renders page thumbnails at this render size, then scales them to the
     * SCALED size below before saving them as JPEG.
     */
    public static int ZALTERO_THUMBNAIL_RENDER_WIDTH = 700;
    public static int ZALTERO_THUMBNAIL_RENDER_HEIGHT = 999;
    public static int ZALTERO_THUMBNAIL_SCALED_WIDTH = 140;
    public static int ZALTERO_THUMBNAIL_SCALED_HEIGHT = 198;
    public static float ZALTERO_PDF_RENDER_SCALE = 1.5f;
    public static float ZALTERO_PDF_MIN_ZOOM = 1.0f;
    public static float ZALTERO_PDF_MAX_ZOOM = 4.0f;

    public static int COVERPAGE_WIDTH = 200;
    public static int COVERPAGE_HEIGHT = 300;

    public static String GOOGLEPLAY_CONSOLE_PROJECTID = "YOUR_GOOGLEPLAY_PROJECT_ID";

    /**
     * Held statically for the whole process; any method that dereferences it throws
     * NullPointerException if setContext has not run yet.
     */
    public static Context context;

    public static void setContext(Context context) {
        Engine.context = context;
    }

    public static String getMainDir() {
        // The path is only built as a string from the external storage root; nothing here checks
        // or creates the folder.
        return Environment.getExternalStorageDirectory() + "/hcknewsstand";
    }

    public static Display getDisplay(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay();
    }

    public static String getDeviceCode() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile    = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi      = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Wi-Fi counts only when fully connected, but mobile data also counts while still
        // connecting; getNetworkInfo can return null for a network type the device lacks, hence
        // the null checks.
        return (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) || (mobile != null && (mobile.getState() == NetworkInfo.State.CONNECTED || mobile.getState() == NetworkInfo.State.CONNECTING));
    }

    public static boolean isConnectedToWiFi() {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Index 0 is JAN and 11 is DEC, matching the zero-based Calendar.MONTH values used below.
     */
    static String sMonth[] = new String[]{"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

    public static String getMonth(int month) {
        // A month outside 0 to 11 throws ArrayIndexOutOfBoundsException.
        return sMonth[month];
    }

    public static int getMonth(String month) {
        for (int i=0; i<sMonth.length; i++) {
            if (sMonth[i].equals(month))
                return i;
        }
        // An unknown label, or null, also returns 0, so callers cannot tell it apart from "JAN".
        return 0;
    }

    /**
     * Builds one IssueDate per distinct year, in the order each year first appears, each listing
     * its months once in first-seen order; issues from March, May and March of one year and
     * January of the next give two entries, [MAR, MAY] and then [JAN].
     */
    public static ArrayList<IssueDate> getIssuesDateList(ArrayList<Issue> issues) {
        ArrayList<IssueDate> tempList = new ArrayList<IssueDate>();


        if (issues.size() != 0) {

            for (int i = 0; i < issues.size(); i++) {
                Issue issue = issues.get(i);
                // publicationDate is read as epoch milliseconds in the device's default time zone,
                // so an issue near a month boundary can fall into different months on different
                // devices.
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(issue.publicationDate);

                int month = c.get(Calendar.MONTH);
                String sMonth = getMonth(month);
                int year = c.get(Calendar.YEAR);
                boolean bFound = false;

                for (int j=0; j<tempList.size(); j++) {

                    // IssueDate.year is a String, so the int year is turned into text before
                    // comparing.
                    if (tempList.get(j).year.equals(year+"")) {
                        bFound = true;

                        boolean monthFound = false;
                        for (int k=0; k<tempList.get(j).months.size(); k++) {
                            if (tempList.get(j).months.get(k).equals(sMonth)) {
                                monthFound = true;
                                break;
                            }
                        }

                        if (!monthFound) {
                            tempList.get(j).months.add(sMonth);
                        }
                        // Each year has one entry at most, so searching stops at the first match.
                        break;
                    }
                }

                if (!bFound) {
                    IssueDate date = new IssueDate();
                    date.year = year + "";
                    date.months.add(sMonth);
                    tempList.add(date);
                }
            }
        }

        return tempList;
    }

    /**
     * Collects each category once, in the order first met across all issues; contains is a linear
     * scan, so the cost grows with issues times categories.
     */
    public static ArrayList<String> getIssuesCategoriesList(ArrayList<Issue> issues) {
        ArrayList<String> tempList = new ArrayList<String>();


        if (issues.size() != 0) {

            for (int i = 0; i < issues.size(); i++) {
                Issue issue = issues.get(i);

                for (int j=0; j<issue.category.size(); j++) {
                    String category = issue.category.get(j);
                    if (!tempList.contains(category))
                        tempList.add(category);
                }
            }
        }

        return tempList;

    }

    public static ArrayList<Integer> getIssuesTitleIDList(ArrayList<Issue> issues) {
        ArrayList<Integer> tempList = new ArrayList<Integer>();

        if (issues.size() != 0) {

            for (int i = 0; i < issues.size(); i++) {
                Issue issue = issues.get(i);

                int id = issue.titleID;
                // The int is boxed, and contains compares with equals, so equal IDs match by value
                // rather than identity.
                if (!tempList.contains(id))
                    tempList.add(id);
            }
        }

        return tempList;

    }

    public static float getSpaceLeftInMB(File f) {
        StatFs stat = new StatFs(f.getPath());
        // Both factors are widened to long before multiplying: 4096-byte blocks times 1,000,000
        // free blocks is 4,096,000,000, past the int range.
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        // Dividing by 1,048,576 gives megabytes; 4,096,000,000 bytes is about 3906.25.
        return bytesAvailable / (1024.f * 1024.f);
    }

    // Lowercase hex, high nibble first
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // The mask keeps four bits even though a negative byte is sign-extended: (byte)0xA5
            // gives 10, then the loop's second pass takes b & 0x0F, 5, producing "a5".
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String SHA1(String text)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // getBytes uses the platform default charset, so the hash of non-ASCII text depends on it;
        // the 20-byte digest becomes 40 hex characters.
        md.update(text.getBytes());
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    /**
     * These extra keys must match those read in getTitleFromIntent.
     */
    public static Intent putTitleToIntent(Title title, Intent intent) {
        intent.putExtra("id", title.id);
        intent.putExtra("name", title.name);
        intent.putExtra("isbn", title.ISBN);
        intent.putExtra("publisher", title.publisher);
        return intent;
    }

    public static Title getTitleFromIntent(Intent intent) {
        Title title = new Title();
        // A missing id reads as 0, and missing string extras come back null.
        title.id = intent.getIntExtra("id", 0);
        title.name = intent.getStringExtra("name");
        title.ISBN = intent.getStringExtra("isbn");
        title.publisher = intent.getStringExtra("publisher");
        return title;
    }
}
