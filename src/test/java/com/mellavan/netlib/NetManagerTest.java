/*
 * Sends requests through NetManager.postHtml and getBinary to the local web service that
 * Host.server() starts. Each asynchronous callback is collected in an Answer so the test thread
 * can block on it and check the text, the bytes or the error that came back.
 */
package com.mellavan.netlib;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.Host;
import stubs.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Requests against the stand-in web service. */
public class NetManagerTest {

    /**
     * Whichever callback fires first completes the future; later calls to complete are ignored.
     */
    static class Answer extends WebRequestAdapter {
        CompletableFuture<Object> result = new CompletableFuture<>();

        @Override
        public void onGetResult(String text) {
            result.complete(text);
        }

        @Override
        public void onGetResult(byte[] bytes) {
            result.complete(bytes);
        }

        @Override
        public void onError(String msg) {
            // The error is stored as an ordinary value rather than completing exceptionally, so
            // get() returns it and the tests check it with instanceof or a cast.
            result.complete(new Exception(msg));
        }

        Object get() throws Exception {
            // Blocks the test thread for at most 20 seconds; if no callback arrives, this throws
            // TimeoutException and the test fails.
            return result.get(20, TimeUnit.SECONDS);
        }
    }

    @Test
    public void postSendsTheFormAndGetBinaryFetchesBytes() throws Exception {
        String url = Host.server().url();
        Answer titles = new Answer();
        NetManager.postHtml(url + "/GetAllTitles", Arrays.<NameValuePair>asList(), titles);
        assertTrue(((String) titles.get()).contains("<string xmlns=\"http://tempuri.org/\">[{"));

        Answer login = new Answer();
        // The form holds a null value, and a password with a space and '&' that need form
        // encoding; the test only checks that the service answers with its rejection text.
        List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("username", "reader@newsstand.example"),
                new BasicNameValuePair("password", "reader 123&x"), new BasicNameValuePair("deviceCode", null));
        NetManager.postHtml(url + "/AuthenticateUser", form, login);
        assertTrue(((String) login.get()).contains(">Invalid username or password.</string>"));

        Answer cover = new Answer();
        // Cutting the URL at the service path leaves the server root, where the covers are served;
        // 0x89 followed by 'P' is how every PNG file starts.
        NetManager.getBinary(url.substring(0, url.indexOf(WebServiceStub.PATH)) + "/covers/101.png", cover, false);
        byte[] png = (byte[]) cover.get();
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
    }

    @Test
    public void failuresGoToOnError() throws Exception {
        Answer missing = new Answer();
        NetManager.postHtml(Host.server().url() + "/NoSuchMethod", Arrays.<NameValuePair>asList(), missing);
        // An unknown method gets a 404, which must reach onError with a message beginning "HTTP
        // 404".
        assertTrue(((Exception) missing.get()).getMessage().startsWith("HTTP 404"));

        Answer refused = new Answer();
        // No service is expected to listen on port 1 of this machine, so the request should fail
        // and reach onError.
        NetManager.getBinary("http://127.0.0.1:1/cover.png", refused, false);
        assertTrue(refused.get() instanceof Exception);
    }
}
