/*
 * Drives the reader screen end to end from the library: every test logs in, downloads or picks an
 * issue, opens it from its tile and then works the PDFActivity's pager, options menu, thumbnail
 * strip and grid, or sends touch events straight to a page view. Rendering is judged by sampling
 * pixels of a page's current bitmap, and zoom quality by comparing neighbouring-pixel contrast
 * before and after a re-render. Persistence is checked by destroying the reader, reloading the
 * subscriber issues into Cache and opening the issue again. The static helpers rely on AppTest
 * resetting the shared statics after each test.
 */
package com.bellatra.reader;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.bellatra.handler.PDFHandler;
import com.bellatra.handler.PDFHandlerAdapter;
import com.bellatra.handler.PDFHandlerTask;
import com.cyraren.hcknewsstand.AppTest;
import com.cyraren.hcknewsstand.BgService;
import com.cyraren.hcknewsstand.LibraryTest;
import com.cyraren.hcknewsstand.LoginActivity;
import com.cyraren.hcknewsstand.MainActivity;
import com.cyraren.hcknewsstand.R;
import com.cyraren.hcknewsstand.core.Cache;
import com.cyraren.hcknewsstand.core.Downloader;
import com.cyraren.hcknewsstand.core.DownloaderInterface;
import com.cyraren.hcknewsstand.core.object.Issue;
import com.cyraren.hcknewsstand.core.object.PDFPage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.function.Supplier;

import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader: pages, thumbnails, bookmarks, search and zoom. */
public class ReaderTest extends AppTest {

    /**
     * Clicking the tile makes MainActivity start the reader; next then consumes that start intent
     * and builds the PDFActivity from it, so opening the issue again needs a fresh click.
     */
    static PDFActivity open(MainActivity main, Issue issue) {
        tile(main, issue.name).performClick();
        return next(main, PDFActivity.class);
    }

    /**
     * Searches only the containers the pager adapter holds at the moment, matched by page index; a
     * page not held there gives null, which rendered treats as not drawn yet.
     */
    static PDFPageView page(PDFActivity reader, int index) {
        for (DocViewAdapter.ViewContainer container : reader.mDocViewAdapter.viewContainers)
            if (container.index == index) return container.view;
        return null;
    }

    /** A page's view shows its render: the title's coloured band on top, dark text on white below. */
    static boolean rendered(PDFActivity reader, int index) {
        PDFPageView view = page(reader, index);
        if (view == null || view.GetCurBitmap() == null) return false;
        Bitmap bitmap = view.GetCurBitmap();
        // The band is sampled at mid width one twentieth of the way down, and the paper 5 px in
        // from the bottom right corner.
        int band = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 20);
        int paper = bitmap.getPixel(bitmap.getWidth() - 5, bitmap.getHeight() - 5);
        int saturation = Math.max(Color.red(band), Color.blue(band)) - Math.min(Color.red(band), Color.green(band));
        // All three must hold: a coloured band, near-white paper (green above 240) and more than
        // 20 dark text pixels.
        return saturation > 60 && Color.green(paper) > 240 && darkPixels(bitmap) > 20;
    }

    /**
     * Counts pixels below the top fifth whose green channel is under 160, so the coloured band is
     * skipped and mostly text is counted; a 100 x 140 bitmap, for example, is scanned from row 28.
     */
    static int darkPixels(Bitmap bitmap) {
        int count = 0;
        for (int y = bitmap.getHeight() / 5; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (Color.green(bitmap.getPixel(x, y)) < 160) count++;
        return count;
    }

    /**
     * Builds a fresh MenuBuilder on each call; tests that choose several items in turn keep one
     * Menu so each choice acts on the same items.
     */
    static Menu menu(PDFActivity reader) {
        MenuBuilder menu = new MenuBuilder(reader);
        reader.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Titles must match exactly; each top-level item is tried, then its submenu, and the first
     * match goes to onOptionsItemSelected. An unknown title fails the test instead of being
     * ignored.
     */
    static void choose(PDFActivity reader, Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle())) {
                reader.onOptionsItemSelected(item);
                return;
            }
            if (item.hasSubMenu())
                for (int j = 0; j < item.getSubMenu().size(); j++)
                    if (title.equals(item.getSubMenu().getItem(j).getTitle())) {
                        reader.onOptionsItemSelected(item.getSubMenu().getItem(j));
                        return;
                    }
        }
        throw new AssertionError("No menu item " + title);
    }

    @Test
    public void downloadedIssueOpensOnItsLastPageAndTurns() throws Exception {
        MainActivity main = library();
        Issue issue = download(main, 102);
        PDFActivity reader = open(main, issue);
        TextView number = (TextView) reader.findViewById(R.id.pageNumber);
        // Issue 102 has four pages; the counter shows the 0-based pager position plus one over the
        // total.
        assertEquals("1 / 4", number.getText().toString());
        assertTrue(Host.waitUntil(() -> rendered(reader, 0), 20000));
        assertTrue(reader.mDocViewAdapter.isViewRendered(0));
        Host.screenshot(reader, "reader");

        // Jumping to index 2 without animation updates the counter to "3 / 4" at once.
        reader.mDocViewPager.setCurrentItem(2, false);
        assertEquals("3 / 4", number.getText().toString());
        assertTrue(Host.waitUntil(() -> rendered(reader, 2), 20000));
        reader.onDestroy();

        // Clearing and reloading the cached issues drops what was in memory, so the reopened
        // reader can only return to index 2 from what was saved when the first one was destroyed.
        Cache.subscriberIssues.clear();
        Cache.loadSubscriberIssues();
        PDFActivity again = open(main, issue);
        assertEquals(2, again.mDocViewPager.getCurrentItem());
        assertEquals("3 / 4", ((TextView) again.findViewById(R.id.pageNumber)).getText().toString());

        // A task queued while another renders, after the queue was emptied, is rendered too.
        boolean[] second = {false};
        // Both renders ask for a 100 x 140 thumbnail at scale 1. second is a one-element array
        // because locals captured by the anonymous classes must be effectively final; the inner
        // callback sets its only element.
        PDFHandler.renderPDF(issue.getPDFPath(1), 0, 0, 100, 140, 1, 1, PDFHandlerTask.RENDER_THUMB, new PDFHandlerAdapter() {
            @Override
            public void onRendered(Bitmap bitmap) {
                PDFHandler.removeAllRenderTask();
                PDFHandler.renderPDF(issue.getPDFPath(2), 0, 0, 100, 140, 1, 1, PDFHandlerTask.RENDER_THUMB, new PDFHandlerAdapter() {
                    @Override
                    public void onRendered(Bitmap bitmap) {
                        second[0] = true;
                    }
                });
            }
        });
        assertTrue(Host.waitUntil(() -> second[0], 10000));
    }

    @Test
    public void pagesNotOnDiskAreDownloadedWhileReading() {
        MainActivity main = library();
        Issue issue = issue(301);
        // Issue 301 starts with no page files, so each page the reader shows has to be fetched
        // while it is open.
        assertEquals(0, issue.countCompletedFile());
        PDFActivity reader = open(main, issue);
        reader.mDocViewPager.setCurrentItem(1);
        Menu menu = menu(reader);
        // Page index 1 is marked before any page has arrived; the wait below needs every file,
        // page 0's render and thumbnail 1's bitmap, the one the bookmark grid shows.
        choose(reader, menu, "Mark Page");
        choose(reader, menu, "View All");
        assertTrue(Host.waitUntil(() -> issue.isFilesCompleted() && rendered(reader, 0) && reader.thumbnails.get(1).getBitmap() != null, 30000));

        // The bookmark's thumbnail, rendered as its page came in, still leads to its page.
        choose(reader, menu, "View All");
        assertTrue(Host.waitUntil(() -> reader.mThumbnailGrid.getChildCount() == 1, 5000));
        // Moving to index 3 first means the click can only bring the reader back to index 1
        // through the bookmark.
        reader.mDocViewPager.setCurrentItem(3);
        reader.mThumbnailGrid.getChildAt(0).performClick();
        assertEquals(1, reader.getCurIndex());
    }

    /** Two pages come in before the main thread takes the first: the last listener saves each. */
    static void twoPagesAtOnce(Issue issue) {
        // Killing the downloader's tasks first means only the two pages built here reach the
        // listener.
        Downloader.killAllTask();
        // The listener registered last is used; the test below sends bursts at points where
        // different screens or the service have registered most recently.
        DownloaderInterface listener = Downloader.listeners.get(Downloader.listeners.size() - 1);
        for (int page = 1; page <= 2; page++) {
            PDFPage data = new PDFPage();
            data.issueID = issue.id;
            data.titleID = issue.titleID;
            data.issuePage = page;
            data.data = new byte[]{(byte) page};
            // Both calls run one after the other on the test thread before the main looper gets a
            // turn, which is the "at once" case the wait below checks.
            listener.OnDownloadComplete(data);
        }
        assertTrue(Host.waitUntil(() -> issue.havePDFPage(1) && issue.havePDFPage(2), 5000));
    }

    @Test
    public void pagesArrivingTogetherAreEachSaved() {
        MainActivity main = library();
        // The three bursts go out after a download started from the library, after the reader for
        // issue 301 opened, and after the background service started, each time to whichever
        // listener registered last.
        longPress(main, issue(101).name, "Download");
        twoPagesAtOnce(issue(101));
        open(main, issue(301));
        twoPagesAtOnce(issue(301));

        // the background service's listener, once the tiles have shown those pages
        Host.waitUntil(() -> false, 1000);
        Cache.subscriberIssues.clear();
        Cache.saveSubscriberIssues();
        LibraryTest.settings().edit().putBoolean("autodownload", true).commit();
        // With autodownload on, the service is created and started with start id 1; the wait below
        // matches class names beginning with BgService's name, which also covers its nested and
        // anonymous classes (BgService$...).
        Robolectric.buildService(BgService.class).create().startCommand(0, 1);
        assertTrue(Host.waitUntil(() -> Downloader.listeners.get(Downloader.listeners.size() - 1).getClass().getName().startsWith(BgService.class.getName()), 15000));
        twoPagesAtOnce(issue(201));
    }

    @Test
    public void newerVersionAtTheServiceAsksToUpdate() throws Exception {
        MainActivity main = library();
        Issue issue = download(main, 102);
        toast(issue.name + " completed download");
        // Republishing issue 102 with tomorrow's date returns the date it had, which the finally
        // block puts back so later tests see the issue unchanged.
        String published = Host.server().republish(102, LocalDate.now().plusDays(1).toString());
        try {
            // A fresh login reloads the issue list; the wait requires the stored updatedDate to
            // lie after now, i.e. tomorrow's date was taken, and all four tiles drawn again.
            MainActivity refreshed = next(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainActivity.class);
            assertTrue(Host.waitUntil(() -> issue(102).updatedDate > System.currentTimeMillis()
                    && ((GridView) refreshed.findViewById(R.id.gridview)).getChildCount() == 4, 15000));
            tile(refreshed, issue.name).performClick();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Newest version available. Update now?", shadowOf(prompt).getMessage().toString());
            // Wi-Fi only, and no Wi-Fi: the update waits and the copy on the device stays
            LibraryTest.settings().edit().putBoolean("wifidl", true).commit();
            LibraryTest.mobileOnly();
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            toast(refreshed.getString(R.string.blockeddlnowifi));
            // The pages on disk are still complete after the blocked update, so the old copy was
            // not removed.
            assertTrue(issue(102).isFilesCompleted());

            tile(refreshed, issue.name).performClick();
            prompt = ShadowAlertDialog.getLatestAlertDialog();
            // Declining the update opens the reader on the copy already downloaded.
            prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            next(refreshed, PDFActivity.class);
        } finally {
            Host.server().republish(102, published);
        }
    }

    @Test
    public void tapShowsTheStripAndGridJumpsToAPage() {
        MainActivity main = library();
        Issue issue = download(main, 102);
        PDFActivity reader = open(main, issue);
        assertTrue(Host.waitUntil(() -> rendered(reader, 0), 20000));
        PDFPageView view = page(reader, 0);
        long now = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at (50, 50) form a tap; idling the main looper 500 ms lets
        // delayed tap handling run before visibility is checked.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, reader.mThumbnailViewPager.getVisibility());
        // The strip holds one item per page of the four-page issue.
        assertEquals(4, reader.mThumbnailViewPager.getAdapter().getCount());
        ThumbnailViewAdapter strip = (ThumbnailViewAdapter) reader.mThumbnailViewPager.getAdapter();
        // Holders appear as the strip lays out, so at least three are awaited before looking for
        // index 2; the click goes to the holder view's parent.
        assertTrue(Host.waitUntil(() -> strip.holders.size() >= 3, 5000));
        for (ThumbnailHolder holder : strip.holders)
            if (holder.index == 2) ((View) holder.view.getParent()).performClick();
        assertEquals(2, reader.getCurIndex());

        choose(reader, menu(reader), "Grid");
        assertEquals(View.VISIBLE, reader.mThumbnailGridContainer.getVisibility());
        // Grid titles the container "Overview" and shows every page, unlike View All, which titles
        // it "Bookmarks" and shows only marked pages.
        assertEquals("Overview", reader.mThumbnailGridTitle.getText().toString());
        assertTrue(Host.waitUntil(() -> reader.mThumbnailGrid.getChildCount() == 4, 5000));
        reader.mThumbnailGrid.getChildAt(3).performClick();
        assertEquals(3, reader.getCurIndex());
        // Choosing the fourth cell jumps to index 3 and hides the grid container again.
        assertEquals(View.GONE, reader.mThumbnailGridContainer.getVisibility());

        reader.finish();
        // After the reader finishes, issue 201 is downloaded from the library and its completion
        // toast awaited.
        longPress(main, issue(201).name, "Download");
        toast(issue(201).name + " completed download");
    }

    @Test
    public void bookmarksMarkViewAndUnmark() {
        MainActivity main = library();
        Issue issue = download(main, 102);
        PDFActivity reader = open(main, issue);
        reader.mDocViewPager.setCurrentItem(1);
        Menu menu = menu(reader);
        choose(reader, menu, "Mark Page");
        // Pager index 1 is stored as page 2: bookmarks hold page numbers counted from 1, and the
        // item's title switches to Unmark Page.
        assertTrue(issue.bookmark.contains(2));
        assertEquals("Unmark Page", reader.mMarkPageItem.getTitle().toString());

        choose(reader, menu, "View All");
        assertEquals("Bookmarks", reader.mThumbnailGridTitle.getText().toString());
        assertTrue(Host.waitUntil(() -> reader.mThumbnailGrid.getChildCount() == 1, 5000));
        reader.mDocViewPager.setCurrentItem(3);
        reader.mThumbnailGrid.getChildAt(0).performClick();
        assertEquals(1, reader.getCurIndex());

        // Destroying the reader and reloading Cache shows the bookmark was written out and not
        // only held in memory.
        reader.onDestroy();
        Cache.subscriberIssues.clear();
        Cache.loadSubscriberIssues();
        assertTrue(issue(102).bookmark.contains(2));

        PDFActivity again = open(main, issue(102));
        again.mDocViewPager.setCurrentItem(1);
        Menu menu2 = menu(again);
        // The reopened reader builds its mark item already titled Unmark Page, since index 1 is
        // bookmarked.
        assertEquals("Unmark Page", again.mMarkPageItem.getTitle().toString());
        choose(again, menu2, "Unmark Page");
        assertFalse(issue(102).bookmark.contains(2));
    }

    @Test
    public void searchHighlightsAndCountsMatches() {
        MainActivity main = library();
        Issue issue = download(main, 102);
        PDFActivity reader = open(main, issue);
        assertTrue(Host.waitUntil(() -> rendered(reader, 0), 20000));
        SearchView search = (SearchView) menu(reader).findItem(R.id.search).getActionView();
        assertNotNull(search);
        // Submitting the query runs the search at once; the toast text carries the match count.
        search.setQuery("households", true);
        toast("1 results found.");
        PDFPageView view = page(reader, 0);
        assertEquals(1, view.highlightedBitmap.size());
        PDFPageView.HighlightedBitmap mark = view.highlightedBitmap.get(0);
        // The single highlight must start right of the left edge, lie below the top tenth of the
        // view (where the coloured band is) and be wider than 20 px, so it sits over body text.
        assertTrue(mark.rect.left > 0 && mark.rect.top > view.getHeight() / 10 && mark.rect.right - mark.rect.left > 20);

        search.setQuery("spaceship", true);
        toast("0 results found.");
        // A query with no match leaves page 0 with no highlights, so the previous search's mark is
        // cleared.
        assertEquals(0, view.highlightedBitmap.size());
    }

    /**
     * Each x, y pair becomes one finger pointer with ids 0..n-1, full pressure and size; touch(d,
     * ACTION_MOVE, 1, 2, 3, 4), for example, gives two pointers at (1, 2) and (3, 4). The event
     * time is now while the down time is the gesture's, which every event of one gesture must
     * share.
     */
    static MotionEvent touch(long down, int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Two fingers spread apart around (20, 75), the top left of the page's text. */
    static void pinch(View view) {
        long down = pinchKeepingAFinger(view);
        // The first finger lifts at (20 - 170, 75 - 170) = (-150, -95), where the pinch left it.
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 20 - 170, 75 - 170));
    }

    /** The pinch, with the first finger left down at (-150, -95); returns the gesture's down time. */
    static long pinchKeepingAFinger(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, -50, 5));
        // Shifting index 1 into the action makes POINTER_DOWN and POINTER_UP refer to the second
        // finger.
        int pointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The fingers start at (-50, 5) and (90, 145), 70 px each side of (20, 75) on both axes.
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | pointer, -50, 5, 90, 145));
        int offset = 70;
        // Each step idles the main looper 16 ms, about one frame, then spreads the fingers 10 px
        // further along the diagonal: step 1 gives offset 80, step 10 gives 170, so the span grows
        // from 70 to 170 px each side, about 2.4 times.
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            offset = 70 + step * 10;
            view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 20 - offset, 75 - offset, 20 + offset, 75 + offset));
        }
        // Lifting pointer 1 at the last offset ends the scale gesture while finger 0 stays down at
        // (-150, -95).
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | pointer, 20 - offset, 75 - offset, 20 + offset, 75 + offset));
        return down;
    }

    /**
     * After the pinch the finger left down moves 30 px left, past the pan's pause: the zoomed
     * page follows the finger, its window moving 30 px of the screen, 30 / scale of the page.
     */
    static void dragFollowsTheFinger(View view, Supplier<Float> windowX, Supplier<Float> scale) throws Exception {
        long down = pinchKeepingAFinger(view);
        float before = windowX.get();
        Thread.sleep(250);
        // Finger 0 moves from x -150 to -180 with y unchanged: the 30 px drag to the left.
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, -180, -95));
        // At scale 2, for example, the 30 px drag must move the window 15 page px, to within 0.5.
        assertEquals(30 / scale.get(), windowX.get() - before, 0.5f);
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, -180, -95));
    }

    /** How much neighbouring pixels differ: crisp text scores higher than stretched text. */
    static long sharpness(View view) {
        // The view is drawn into a fresh ARGB bitmap, so what is measured is the page as displayed
        // with its zoom, not the stored page bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        long sum = 0;
        // Rows start at a fifth of the height to skip the band; each pixel's green channel is
        // compared with its left neighbour's.
        for (int y = bitmap.getHeight() / 5; y < bitmap.getHeight(); y++)
            for (int x = 1; x < bitmap.getWidth(); x++)
                sum += Math.abs(Color.green(bitmap.getPixel(x, y)) - Color.green(bitmap.getPixel(x - 1, y)));
        return sum;
    }

    @Test
    public void pinchZoomsAndRendersSharper() throws Exception {
        MainActivity main = library();
        Issue issue = download(main, 102);
        PDFActivity reader = open(main, issue);
        assertTrue(Host.waitUntil(() -> rendered(reader, 0), 20000));
        PDFPageView view = page(reader, 0);
        pinch(view);
        // Spreading the fingers from 70 to 170 px each side must leave a scale above 1.5.
        assertTrue(view.scaleFactor > 1.5f);
        // The first measure is taken on the stretched old bitmap; the wait passes once a new
        // render scores at least 25% more contrast (stretched * 5 / 4).
        long stretched = sharpness(view);
        assertTrue(stretched > 0);
        assertTrue(Host.waitUntil(() -> sharpness(view) > stretched * 5 / 4, 20000));

        view.resetBitmap(false);
        dragFollowsTheFinger(view, () -> view.rectCurX, () -> view.scaleFactor);
        // a page view made without a listener takes touches too
        new PDFPageView(reader).dispatchTouchEvent(touch(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10));
    }

    @Test
    @Config(qualifiers = "+land")
    public void landscapeZoomShowsBothPages() throws Exception {
        MainActivity main = library();
        Issue issue = download(main, 102);
        PDFActivity reader = open(main, issue);
        // Pages 0 and 1 must both be rendered, since landscape zoom joins a page with the one
        // after it.
        assertTrue(Host.waitUntil(() -> rendered(reader, 0) && rendered(reader, 1), 20000));
        choose(reader, menu(reader), "Zoom");
        // The Zoom item starts a LandscapeZoomActivity, consumed here so the next one found is the
        // one the pinch starts.
        next(reader, LandscapeZoomActivity.class);
        pinch(page(reader, 0));
        LandscapeZoomActivity zoom = next(reader, LandscapeZoomActivity.class);
        PDFCombinedPageView combined = (PDFCombinedPageView) ((ViewGroup) zoom.findViewById(R.id.layout)).getChildAt(0);
        Bitmap both = combined.GetCurBitmap();
        // The combined bitmap places the two page bitmaps side by side: its width is their sum,
        // and each half must carry text.
        assertEquals(page(reader, 0).getBitmap().getWidth() + page(reader, 1).getBitmap().getWidth(), both.getWidth());
        assertTrue(darkPixels(Bitmap.createBitmap(both, 0, 0, both.getWidth() / 2, both.getHeight())) > 20);
        assertTrue(darkPixels(Bitmap.createBitmap(both, both.getWidth() / 2, 0, both.getWidth() / 2, both.getHeight())) > 20);
        Host.screenshot(zoom, "landscape-zoom");

        dragFollowsTheFinger(combined, () -> combined.rectCurX, () -> combined.scaleFactor);

        // On the last page there is no page beside it to zoom with.
        zoom.finish();
        reader.mDocViewPager.setCurrentItem(3);
        choose(reader, menu(reader), "Zoom");
        // The earlier start intents were all consumed by next, so null here means Zoom on the last
        // index, 3, started nothing.
        assertNull(shadowOf(reader).getNextStartedActivity());
    }
}
