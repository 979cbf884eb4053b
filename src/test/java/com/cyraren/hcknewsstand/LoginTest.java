/*
 * Covers the path from SplashActivity through LoginActivity or RegistrationActivity to
 * MainActivity against the service that Host runs. It tests the notices handed on at launch, GCM
 * registration, field checks, saved and registered subscribers, and a service that never answers.
 * Tests type into fields, click buttons and wait for toasts or the next activity through inherited
 * helpers, then read Cache.subscriber for the result. offline() takes the network away for the
 * tests that need that.
 */
package com.cyraren.hcknewsstand;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyraren.hcknewsstand.core.Cache;
import com.cyraren.hcknewsstand.core.gcm.GCM;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import stubs.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, notices, log in, auto log-in, register. */
public class LoginTest extends AppTest {

    @Test
    public void launchPassesNoticesAndRegistersOnce() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Launch waits for both LoginActivity's start and GCM registration. The notices travel as
        // parallel arrays id, type and message, one entry per notice; here there are two info
        // notices, and the first message greets the reader.
        assertTrue(Host.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null && GCM.isRegistered(splash), 15000));
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(new String[]{"N-1", "N-2"}, intent.getStringArrayExtra("id"));
        assertArrayEquals(new String[]{"info", "info"}, intent.getStringArrayExtra("type"));
        assertTrue(intent.getStringArrayExtra("message")[0].contains("Welcome"));

        // A second launch, given 300 ms to register again, must keep the same registration id.
        String id = GCM.getRegistrationId(splash);
        next(Robolectric.buildActivity(SplashActivity.class).setup().get(), LoginActivity.class);
        Host.waitUntil(() -> false, 300);
        assertEquals(id, GCM.getRegistrationId(splash));
    }

    @Test
    public void launchOfflineStillOpensLogin() {
        offline();
        // With no network the splash screen still starts LoginActivity, but attaches no notice
        // arrays.
        Intent intent = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.hasExtra("id"));
    }

    @Test
    public void noticesShowOnceAndThenAutoLogin() {
        // The first launch shows a notice dialog; once it is dismissed, a second launch shows
        // none.
        launch();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertNotNull(notice);
        assertTrue(notice.isShowing());
        notice.dismiss();

        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginOpensMainAndSavesSubscriber() {
        loginToMain();
        // The saved subscriber carries the typed e-mail and a device id beginning with DEV-.
        // Clearing it in memory and reloading from storage gives back the service's id SUB-0001.
        assertEquals(EMAIL, Cache.subscriber.email);
        assertTrue(Cache.subscriber.deviceUniqueId.startsWith("DEV-"));
        Cache.subscriber = null;
        Cache.loadSubscriber();
        assertEquals("SUB-0001", Cache.subscriber.subscriberUniqueID);
    }

    @Test
    public void loginChecksFieldsAndServiceErrors() {
        LoginActivity login = launch();
        // The checks run in order: empty username, then empty password, then the service's
        // rejection of a wrong password, with no activity started. Once offline, the same submit
        // gives the network message instead.
        click(login, R.id.buttonSubmit);
        toast("Username is empty.");
        type(login, R.id.username, EMAIL);
        click(login, R.id.buttonSubmit);
        toast("Password is empty.");
        type(login, R.id.password, "wrong");
        click(login, R.id.buttonSubmit);
        toast("Invalid username or password.");
        assertNull(shadowOf(login).getNextStartedActivity());
        offline();
        click(login, R.id.buttonSubmit);
        toast("No network access.");
    }

    @Test
    public void savedSubscriberLogsInByItself() {
        loginToMain();
        // With only the stored subscriber left, a new LoginActivity goes straight on to
        // MainActivity.
        Cache.subscriber = null;
        next(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainActivity.class);
    }

    @Test
    public void registeredUserIsLoggedIn() {
        LoginActivity login = launch();
        click(login, R.id.buttonRegister);
        RegistrationActivity registration = next(login, RegistrationActivity.class);
        // An empty form fails on the name first. A full form finishes the registration screen with
        // RESULT_OK and the new e-mail as username.
        click(registration, R.id.buttonSubmit);
        toast("Name is empty.");
        type(registration, R.id.name, "New Reader");
        type(registration, R.id.email, "new@newsstand.example");
        type(registration, R.id.password, "secret");
        click(registration, R.id.buttonSubmit);
        assertTrue(Host.waitUntil(registration::isFinishing, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        Intent result = shadowOf(registration).getResultIntent();
        assertEquals("new@newsstand.example", result.getStringExtra("username"));

        // Handing that result back to the login screen's pending request logs the new reader in
        // and opens MainActivity.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        next(login, MainActivity.class);
        assertEquals("New Reader", Cache.subscriber.subscriberName);

        // A second registration with the same e-mail is refused, and the screen stays open.
        RegistrationActivity again = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(again, R.id.name, "Twin");
        type(again, R.id.email, "new@newsstand.example");
        type(again, R.id.password, "other");
        click(again, R.id.buttonSubmit);
        toast("This e-mail is already registered.");
        assertFalse(again.isFinishing());
    }

    /**
     * Unlike LibraryTest.mobileOnly, marks both Wi-Fi and mobile data disconnected, so no network
     * is reported at all.
     */
    static void offline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, down);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void loginTimesOutWhenTheServiceIsSilent() throws Exception {
        LoginActivity login = launch();
        // The server is stopped and a bare ServerSocket takes its port. Connections complete into
        // its backlog of 50, but nothing is read or sent, so the login request runs into its
        // timeout.
        int port = new URL(Host.server().url()).getPort();
        Host.server().stop();
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            type(login, R.id.username, EMAIL);
            type(login, R.id.password, PASSWORD);
            click(login, R.id.buttonSubmit);
            toast("Login timeout. Please try it again later.");
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            // try-with-resources closes the socket before this finally block runs, so the port is
            // free when the server restarts on it for later tests.
            Host.restart(port);
        }
    }
}
