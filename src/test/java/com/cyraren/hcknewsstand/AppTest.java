package com.cyraren.hcknewsstand;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.bellatra.handler.PDFHandler;
import com.cyraren.hcknewsstand.core.Cache;
import com.cyraren.hcknewsstand.core.Downloader;
import com.cyraren.hcknewsstand.core.Env;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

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
        Host.setDeviceCode("device-" + getClass().getSimpleName());
    }

    @After
    public void resetStatics() {
        Downloader.killAllTask();
        Downloader.listeners.clear();
        PDFHandler.removeAllRenderTask();
        Env.path = null;
        Cache.subscriber = null;
        Cache.subscriberIssues.clear();
        Cache.titleList.clear();
        MainActivity.selectedCategory = MainActivity.GROUP_ALL;
    }

    /** The screen the activity opened last, started with the intent it used. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        assertTrue("No " + screen.getSimpleName() + " opened",
                Host.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 15000));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(screen.getName()));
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
        Host.waitUntil(() -> false, 300);
        type(login, R.id.username, EMAIL);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.buttonSubmit);
        return next(login, MainActivity.class);
    }
}
