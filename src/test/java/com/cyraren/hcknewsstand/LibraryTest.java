/*
 * Drives the main library screen, its menu, the download queue, the background service, settings
 * and the titles and about screens through Robolectric, against the service that Host runs. Most
 * tests get a MainActivity from library() and act on it through inherited helpers such as select,
 * longPress, tile and toast. They check the views, the static lists in Cache and the static queue
 * and counter in Downloader. Because Cache and Downloader are static, each test relies on what it
 * clears or changes there. Host.waitUntil waits up to the given milliseconds for a condition, and
 * assertions wrap it where a result arrives later.
 */
package com.cyraren.hcknewsstand;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyraren.hcknewsstand.core.Cache;
import com.cyraren.hcknewsstand.core.Downloader;
import com.cyraren.hcknewsstand.core.object.Issue;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and what hangs on it. */
public class LibraryTest extends AppTest {

    /**
     * Samples one pixel, centred across and ten rows down, and calls it colour when one channel
     * leads another by more than a threshold: red over green by 60, green over red by 40, or blue
     * over red by 60. A grey pixel has equal channels, so all three differences are 0 and it
     * returns false. A pixel of 200, 100, 0 has red minus green of 100 and returns true.
     */
    static boolean isColour(Bitmap cover) {
        int pixel = cover.getPixel(cover.getWidth() / 2, 10);
        return Color.red(pixel) - Color.green(pixel) > 60 || Color.green(pixel) - Color.red(pixel) > 40 || Color.blue(pixel) - Color.red(pixel) > 60;
    }

    /**
     * Reports Wi-Fi disconnected and mobile data connected to the shadow ConnectivityManager, so
     * code that reads the network type sees only mobile data; LoginTest.offline marks both down
     * instead.
     */
    public static void mobileOnly() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The application's default SharedPreferences, where the tests set the wifidl and autodownload
     * flags.
     */
    public static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void libraryShowsGreyCoversAndTracksTheScreen() throws Exception {
        MainActivity main = library();
        // Before any download the heading reads ALL and isColour finds every cached cover grey.
        // The Analytics tracker's screen-name field &cd holds My Library, and the first service
        // started is BgService.
        assertEquals("ALL", ((TextView) main.findViewById(R.id.title)).getText().toString());
        for (Issue issue : Cache.subscriberIssues) assertFalse(isColour(issue.cachedRenderedCoverPage));
        Tracker tracker = ((KApplication) main.getApplication()).getTracker(KApplication.TrackerName.APP_TRACKER);
        assertEquals("My Library", tracker.get("&cd"));
        assertEquals(BgService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        Host.screenshot(main, "library");
    }

    @Test
    public void libraryComesBackRecreatedAndALeftOneTakesNoAnswer() {
        MainActivity main = library();
        // A second activity is set up and then recreated, as on rotation; the recreated one must
        // still fill its grid with the four issues and apply a filter.
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        rotated.recreate();
        GridView grid = (GridView) rotated.get().findViewById(R.id.gridview);
        assertTrue(Host.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4, 15000));
        assertTrue(select(rotated.get(), "Technology"));
        assertEquals(1, shown(rotated.get()));

        // A tile reused for another issue keeps that issue's cover when the first one's is ready.
        GridView library = (GridView) main.findViewById(R.id.gridview);
        Issue first = (Issue) library.getAdapter().getItem(0);
        Issue third = (Issue) library.getAdapter().getItem(2);
        // With the first cover cleared, getView for position 0 has to render it again, and passing
        // the same tile for position 2 rebinds that view to the third issue before the render
        // ends.
        first.cachedRenderedCoverPage = null;
        View tile = library.getAdapter().getView(0, null, library);
        library.getAdapter().getView(2, tile, library);
        assertTrue(Host.waitUntil(() -> first.cachedRenderedCoverPage != null, 5000));
        // A condition that never holds is used to wait a further 300 ms, so any late update to the
        // tile lands before its drawable is read.
        Host.waitUntil(() -> false, 300);
        Bitmap shown = ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertTrue(shown.sameAs(third.cachedRenderedCoverPage));

        // The service's answer differs from the cache and comes after the screen was left: it is
        // dropped, with no crash on the main thread.
        Cache.subscriberIssues.clear();
        // Clearing the list makes the service's answer differ from the cache. The activity is torn
        // down at once, so the answer comes after destroy, and the two-second wait lets it arrive.
        // There is no assertion: the test passes unless handling that late answer throws.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        Host.waitUntil(() -> false, 2000);
    }

    @Test
    public void menuGroupsByMonthCategoryAndTitle() {
        MainActivity main = library();
        // Once the three titles are in, each menu entry filters the four issues: Technology to 1,
        // Focus Weekly to 2, OCT 2026 and NOV 2026 to 2 each, and All back to 4. The heading
        // follows the chosen entry.
        assertTrue(Host.waitUntil(() -> Cache.titleList.size() == 3, 15000));
        assertTrue(select(main, "Technology"));
        assertEquals(1, shown(main));
        assertEquals("Technology", ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertTrue(select(main, "Focus Weekly"));
        assertEquals(2, shown(main));
        assertEquals("Focus Weekly", ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertTrue(select(main, "OCT 2026"));
        assertEquals(2, shown(main));
        assertEquals("OCT 2026", ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertTrue(select(main, "NOV 2026"));
        assertEquals(2, shown(main));
        assertTrue(select(main, "All"));
        assertEquals(4, shown(main));
        // Emptying the list in memory and reloading it must give three titles again, so the list
        // was also stored.
        Cache.titleList.clear();
        Cache.loadTitles();
        assertEquals(3, Cache.titleList.size());
    }

    @Test
    public void expiredSubscriptionNoticeShowsOnce() {
        library();
        // The notice for the expired Home and Garden subscription must appear within 15 seconds.
        // After the reset, a second pass from LoginActivity to MainActivity must show no dialog
        // within two seconds.
        assertTrue(Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Your Home and Garden subscription has expired.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 15000));
        ShadowAlertDialog.reset();
        next(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainActivity.class);
        Host.waitUntil(() -> false, 2000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void downloadFillsTheTileAndSavesPagesAndThumbnails() {
        MainActivity main = library();
        Issue issue = issue(102);
        // longPress returns the menu's titles as an array and picks the named one. Before the
        // download the menu offers Download, and while pages come in the tile's title ends with a
        // percentage in brackets.
        assertEquals(Arrays.asList("Details", "Download", "Remove from disk"), Arrays.asList(longPress(main, "Focus Weekly 42", "Download")));
        assertTrue(((TextView) tile(main, "Focus Weekly 42").findViewById(R.id.title)).getText().toString().endsWith("%)"));
        assertTrue(Host.waitUntil(() -> issue.isFilesCompleted() && ShadowToast.showedToast("Focus Weekly 42 completed download"), 30000));
        // After completion all four page thumbnails exist and the cover turns to colour, and the
        // tile's title loses its progress suffix.
        assertTrue(Host.waitUntil(() -> issue.getPageThumbnail(4) != null && isColour(issue.cachedRenderedCoverPage), 20000));
        for (int page = 1; page <= 4; page++) assertNotNull(issue.getPageThumbnail(page));
        assertEquals("Focus Weekly 42", ((TextView) tile(main, "Focus Weekly 42").findViewById(R.id.title)).getText().toString());

        // The details dialog is found by the fragment tag Dialog and must report the download at
        // 100%.
        longPress(main, "Focus Weekly 42", "Details");
        assertTrue(Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("Dialog") != null, 2000));
        DialogFragment details = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Dialog");
        assertTrue(shadowOf((AlertDialog) details.getDialog()).getMessage().toString().contains("Downloaded : 100%"));

        // With every file on disk the menu drops Download. Removing brings the completed-file
        // count to 0 and turns the cover grey again.
        assertEquals(Arrays.asList("Details", "Remove from disk"), Arrays.asList(longPress(main, "Focus Weekly 42", "Remove from disk")));
        toast("Removed Focus Weekly 42");
        assertEquals(0, issue.countCompletedFile());
        assertFalse(isColour(issue.cachedRenderedCoverPage));
    }

    @Test
    public void downloadsFromTwoTilesKeepEachIssuesPages() throws Exception {
        MainActivity main = library();
        Issue first = issue(102);
        Issue second = issue(201);
        longPress(main, first.name, "Download");
        longPress(main, second.name, "Download");
        toast(second.name + " completed download");
        Host.waitUntil(() -> false, 1000);
        // Both issues download at once. For every page number the first issue has on disk, its
        // file must differ byte for byte from the second's, so one issue's pages don't land in the
        // other's files. The one-second wait after the second toast gives the first issue more
        // time to write pages.
        for (int page = 1; page <= second.totalPage; page++)
            if (first.havePDFPage(page))
                assertFalse(Arrays.equals(Files.readAllBytes(Paths.get(first.getPDFPath(page))), Files.readAllBytes(Paths.get(second.getPDFPath(page)))));
    }

    @Test
    public void aPageOnItsWayWhenTheQueueChangesCountsOnce() throws Exception {
        library();
        // stopped while the page is on its way: its answer finds the queue empty
        synchronized (Host.server()) {
            Downloader.addTaskToFront(issue(101).generateDownloadTasks());
            assertTrue(Host.waitUntil(() -> Downloader.RUNNING_TASK == 1, 5000));
            Downloader.killAllTask();
        }
        assertTrue(Host.waitUntil(() -> Downloader.RUNNING_TASK == 0, 10000));

        // another issue put in front while the page is on its way
        synchronized (Host.server()) {
            Downloader.addTaskToFront(issue(101).generateDownloadTasks());
            assertTrue(Host.waitUntil(() -> Downloader.RUNNING_TASK == 1, 5000));
            // Putting issue 301's tasks in front must leave RUNNING_TASK at 1. Once the queue has
            // drained and another second has passed, it must be 0.
            Downloader.addTaskToFront(issue(301).generateDownloadTasks());
            assertTrue(Host.waitUntil(() -> Downloader.RUNNING_TASK == 1, 5000));
        }
        assertTrue(Host.waitUntil(() -> Downloader.downloadQueue.isEmpty(), 20000));
        Host.waitUntil(() -> false, 1000);
        assertEquals(0, Downloader.RUNNING_TASK);
    }

    @Test
    public void stopDownloadEmptiesTheQueue() {
        MainActivity main = library();
        longPress(main, "Focus Weekly 42", "Download");
        // While a download is queued the menu shows Stop Download in place of Download. Stopping
        // empties the queue at once, and two seconds later issue 102 is still not complete.
        assertEquals(Arrays.asList("Details", "Stop Download", "Remove from disk"), Arrays.asList(longPress(main, "Focus Weekly 42", "Stop Download")));
        toast("Download stopped");
        assertTrue(Downloader.downloadQueue.isEmpty());
        Host.waitUntil(() -> false, 2000);
        assertFalse(issue(102).isFilesCompleted());
    }

    @Test
    public void wifiOnlyRefusesDownloadOnMobileData() {
        MainActivity main = library();
        // With wifidl on and only mobile data up, choosing Download must show the blocked-download
        // message and queue nothing.
        settings().edit().putBoolean("wifidl", true).commit();
        mobileOnly();
        longPress(main, "Focus Weekly 41", "Download");
        toast(main.getString(R.string.blockeddlnowifi));
        assertTrue(Downloader.downloadQueue.isEmpty());
    }

    @Test
    public void backgroundServiceFetchesNewIssuesOnlyWithAutodownload() {
        library();
        // The issue list is emptied in memory and in storage, so any issue the service brings in
        // shows up in the count. The first start runs before the flags are set; the second runs
        // with autodownload on, but with wifidl on over mobile data. After 1.5 s the queue and the
        // list are still empty.
        Cache.subscriberIssues.clear();
        Cache.saveSubscriberIssues();
        Robolectric.buildService(BgService.class).create().startCommand(0, 1);
        settings().edit().putBoolean("autodownload", true).putBoolean("wifidl", true).commit();
        mobileOnly();
        Robolectric.buildService(BgService.class).create().startCommand(0, 2);
        Host.waitUntil(() -> false, 1500);
        assertTrue(Downloader.downloadQueue.isEmpty());
        assertEquals(0, Cache.subscriberIssues.size());

        // With wifidl off the same mobile link is allowed, and the third start must bring back all
        // four issues and download issue 301 within 40 seconds. Each start uses its own start id,
        // from 1 to 3.
        settings().edit().putBoolean("wifidl", false).commit();
        Robolectric.buildService(BgService.class).create().startCommand(0, 3);
        assertTrue(Host.waitUntil(() -> Cache.subscriberIssues.size() == 4 && issue(301).isFilesCompleted(), 40000));
    }

    @Test
    public void settingsScreenSetsTheTwoPreferences() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        // The screen lists two preferences. Clicking the first sets autodownload and leaves wifidl
        // false; clicking the second sets wifidl. The assertions expect both to start unset or
        // false.
        Host.waitUntil(() -> list.getChildCount() == 2, 2000);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(settings().getBoolean("autodownload", false));
        assertFalse(settings().getBoolean("wifidl", false));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertTrue(settings().getBoolean("wifidl", false));
    }

    @Test
    public void titlesListAllTitlesAndATitlesIssues() {
        MainActivity main = library();
        select(main, "Titles");
        HotActivity hot = next(main, HotActivity.class);
        ViewPager pager = (ViewPager) hot.findViewById(R.id.viewpager);
        // The pager must hold the three titles and have built some pages. The loop picks the built
        // page titled Focus Weekly and leaves null if that page isn't among them.
        assertTrue(Host.waitUntil(() -> pager.getAdapter().getCount() == 3 && pager.getChildCount() > 0, 15000));
        View focus = null;
        for (int i = 0; i < pager.getChildCount(); i++)
            if (((TextView) pager.getChildAt(i).findViewById(R.id.title)).getText().toString().equals("Focus Weekly")) focus = pager.getChildAt(i);
        assertNotNull(focus);
        focus.performClick();
        TitleActivity title = next(hot, TitleActivity.class);
        assertEquals("Focus Weekly", title.getTitle().toString());
        // The title screen shows each issue's name with its date on the next line, matched in the
        // text Host.describe gives for the view tree.
        assertTrue(Host.waitUntil(() -> Host.describe(title.getWindow().getDecorView()).contains("Focus Weekly 42\n2 NOV 2026"), 15000));
        assertTrue(Host.describe(title.getWindow().getDecorView()).contains("Focus Weekly 41\n5 OCT 2026"));
    }

    @Test
    public void aboutShowsTheCredits() {
        MainActivity main = library();
        select(main, "About");
        // About opens a dialog fragment tagged About, whose credit text begins with the app's
        // name.
        assertTrue(Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("About") != null, 2000));
        DialogFragment about = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("About");
        assertTrue(about.getDialog().isShowing());
        TextView credit = (TextView) about.getDialog().findViewById(R.id.creditDialog);
        assertTrue(credit.getText().toString().startsWith("HCK Newsstand PDF Reader"));
    }

    @Test
    public void logOutForgetsTheSubscriber() {
        MainActivity main = library();
        select(main, "Log out");
        // Logging out starts LoginActivity and clears the subscriber in memory. Reloading from
        // storage must still give no subscriber and no issues, and the subscriber.tdb file must be
        // gone.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(Cache.subscriber);
        Cache.loadSubscriber();
        Cache.loadSubscriberIssues();
        assertNull(Cache.subscriber);
        assertEquals(0, Cache.subscriberIssues.size());
        assertFalse(new File(main.getFilesDir(), "subscriber.tdb").exists());
    }
}
