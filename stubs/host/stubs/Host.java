/*
 * Stand-in for the device the app runs on: Robolectric hosts the app, and this gives it the
 * stand-in web service, a device id, and ways to wait on it and look at its screen as a person
 * would.
 */
package stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.text.Html;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    static WebServiceStub server;

    /** Starts the stand-in web service once and points the app at it. */
    public static synchronized WebServiceStub server() throws Exception {
        if (server == null) {
            server = new WebServiceStub(0);
            System.setProperty("hcknewsstand.webservice", server.url());
        }
        return server;
    }

    /** Starts the stand-in web service again on the port it had, after a test stopped it. */
    public static synchronized void restart(int port) throws Exception {
        server = new WebServiceStub(port);
    }

    /** Gives this device the id the app reads as its device code. */
    public static void setDeviceCode(String code) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, code);
    }

    /** Runs the main thread's work until the condition holds; false after timeoutMs. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The texts a person sees on the view: each text, and each empty field's hint. */
    public static String describe(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            text.append("[").append(((EditText) view).getHint()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() != 0) {
            text.append(((TextView) view).getText()).append("\n");
        }
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadData() != null) {
            text.append(Html.fromHtml(shadowOf((WebView) view).getLastLoadData().data)).append("\n");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text.append(describe(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    /** Draws the view into target/screenshots/name.png. */
    public static File screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        return screenshot(activity.getWindow().getDecorView(), name);
    }
}
