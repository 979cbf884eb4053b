/*
 * Starts the app here as a person would on a device: the stand-in web service, then the launcher
 * screen, which hands on to the login screen. Prints what each screen shows and saves a
 * screenshot of it under target/screenshots/. Run: mvn -q test -Dtest=LaunchApp -Dquiet=false
 */
package stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.cyraren.hcknewsstand.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        System.out.println("Stand-in web service at " + Host.server().url());
        Host.setDeviceCode("launch-device");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash, "launcher");
        Host.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("The launcher opened no screen", next);
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity login = Robolectric.buildActivity(screen, next).setup().get();
        Host.waitUntil(() -> false, 1000);
        show(login, "login");
        Dialog notice = ShadowDialog.getLatestDialog();
        if (notice != null && notice.isShowing()) {
            System.out.println("== Notices ==");
            System.out.print(Host.describe(notice.getWindow().getDecorView()));
            System.out.println("Screenshot: " + Host.screenshot(notice.getWindow().getDecorView(), "notices").getAbsolutePath());
        }
    }

    static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        System.out.print(Host.describe(activity.getWindow().getDecorView()));
        System.out.println("Screenshot: " + Host.screenshot(activity, name).getAbsolutePath());
    }
}
