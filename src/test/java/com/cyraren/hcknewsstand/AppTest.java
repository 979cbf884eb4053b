/*
 * Base for app-level tests: calls Host.server() once per class, gives each test class its own
 * device code, and after each test empties the download and render queues, deletes the app's
 * folder on external storage and resets the static caches so one test's state does not reach the
 * next. The helpers drive screens as a user would: launch from the splash screen, log in, wait for
 * the library grid of four issue tiles, long-press a tile for its menu, and follow each started
 * activity by building it from the intent that started it.
 */
package com.cyraren.hcknewsstand;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.EditText;

import com.bellatra.handler.PDFHandler;
import com.cyraren.hcknewsstand.core.Cache;
import com.cyraren.hcknewsstand.core.Downloader;
import com.cyraren.hcknewsstand.core.Env;
import com.cyraren.hcknewsstand.core.object.Issue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app from its own screens against the stand-in web service; the shipped account is
 * reader@newsstand.example.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String EMAIL = "reader@newsstand.example";
    public static final String PASSWORD = "reader123";

    @BeforeClass
    public static void startService() throws Exception {
        Host.server();
    }

    @Before
    public void device() {
        // The code includes the subclass name, e.g. "device-ReaderTest", so each test class gets
        // its own.
        Host.setDeviceCode("device-" + getClass().getSimpleName());
    }

    @After
    public void resetStatics() {
        // Queues and listeners are emptied before the app folder is deleted, then the cached
        // statics and selected category are reset.
        Downloader.killAllTask();
        Downloader.listeners.clear();
        PDFHandler.removeAllRenderTask();
        deleteAll(new File(Env.getSDPath(), "hcknewsstand"));
        Env.path = null;
        Cache.subscriber = null;
        Cache.subscriberIssues.clear();
        Cache.titleList.clear();
        MainActivity.selectedCategory = MainActivity.GROUP_ALL;
    }

    /**
     * Depth first: children go before their folder, since File.delete fails on a non-empty
     * directory; a plain file has null listFiles and is deleted directly.
     */
    static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteAll(child);
        file.delete();
    }

    /** The screen the activity opened last, started with the intent it used. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        // peek leaves the intent in place; getNextStartedActivity then consumes it, so a later
        // call sees only screens started after this one. A wrong screen fails with the class that
        // actually opened.
        assertTrue("No " + screen.getSimpleName() + " opened",
                Host.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 15000));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(screen.getName()));
        // setup runs create, start and resume on the built activity.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static LoginActivity launch() {
        return next(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** Waits for a toast with that text. */
    public static void toast(String text) {
        assertTrue("No toast " + text, Host.waitUntil(() -> ShadowToast.showedToast(text), 15000));
    }

    /** Logs in with the shipped account from a fresh launch and opens the main screen. */
    public static MainActivity loginToMain() {
        LoginActivity login = launch();
        // The always-false condition is used only as a 300 ms pause before typing.
        Host.waitUntil(() -> false, 300);
        type(login, R.id.username, EMAIL);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.buttonSubmit);
        return next(login, MainActivity.class);
    }

    public static MainActivity library() {
        MainActivity main = loginToMain();
        GridView grid = (GridView) main.findViewById(R.id.gridview);
        // Both the adapter and the laid-out grid must have four tiles, and every cached issue a
        // rendered cover.
        assertTrue(Host.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4 && grid.getChildCount() == 4
                && Cache.subscriberIssues.stream().allMatch(issue -> issue.cachedRenderedCoverPage != null), 20000));
        return main;
    }

    public static int shown(MainActivity main) {
        return ((GridView) main.findViewById(R.id.gridview)).getAdapter().getCount();
    }

    public static View tile(MainActivity main, String name) {
        GridView grid = (GridView) main.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString().startsWith(name))
                return grid.getChildAt(i);
        throw new AssertionError("No tile " + name);
    }

    public static String[] longPress(MainActivity main, String name, String option) {
        tile(main, name).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) labels[i] = items[i].toString();
        // With a null option the dialog is only read and its labels returned; an option not among
        // them gives index -1.
        if (option != null) shadowOf(dialog).clickOnItem(Arrays.asList(labels).indexOf(option));
        return labels;
    }

    public static boolean select(MainActivity main, String title) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.hasSubMenu())
                for (int j = 0; j < item.getSubMenu().size(); j++)
                    if (item.getSubMenu().getItem(j).getTitle().equals(title)) return main.onOptionsItemSelected(item.getSubMenu().getItem(j)) || true;
            if (title.equals(item.getTitle())) return main.onOptionsItemSelected(item) || true;
        }
        return false;
    }

    public static Issue issue(int id) {
        for (Issue issue : Cache.subscriberIssues) if (issue.id == id) return issue;
        throw new AssertionError("No issue " + id);
    }


    /** Downloads the issue from its tile's menu and waits for its pages and thumbnails. */
    public static Issue download(MainActivity main, int id) {
        Issue issue = issue(id);
        longPress(main, issue.name, "Download");
        // Needs every page file and the thumbnail for totalPage before returning.
        assertTrue(Host.waitUntil(() -> issue.isFilesCompleted() && issue.getPageThumbnail(issue.totalPage) != null, 30000));
        return issue;
    }
}
