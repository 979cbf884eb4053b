/*
 * Tests how WebService unwraps and judges the service's replies, and Engine's SHA-1 helper, with
 * the one live request going to the server that Host provides.
 */
package com.cyraren.hcknewsstand.core;

import com.cyraren.hcknewsstand.core.object.Issue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What WebService makes of the service's replies, and Engine's hash. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    /**
     * Calls Host.server() once before any test, so the server is in place before getIssues sends
     * its request.
     */
    @BeforeClass
    public static void startService() throws Exception {
        Host.server();
    }

    @Test
    public void repliesAreUnwrappedAndAnEmptyListIsNoError() {
        // formatResult takes the JSON out of the XML string envelope and leaves text without one
        // unchanged. isError marks such bare text as an error, but not an empty JSON list.
        assertEquals("[{\"TitleId\":1}]", WebService.formatResult("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<string xmlns=\"http://tempuri.org/\">[{\"TitleId\":1}]</string>"));
        assertEquals("Service Unavailable", WebService.formatResult("Service Unavailable"));
        assertTrue(WebService.isError("Service Unavailable"));
        assertFalse(WebService.isError("[]"));
    }

    @Test
    public void aTitlesIssuesKeepTheirOwnIds() throws Exception {
        // getIssues answers through the adapter's callback. The future hands the list to the test,
        // and get throws a timeout after 20 seconds if no answer comes.
        CompletableFuture<ArrayList<Issue>> answer = new CompletableFuture<>();
        WebService.getIssues("1", new WebServiceAdapter() {
            @Override
            public void OnGetIssues(ArrayList<Issue> issues) {
                answer.complete(issues);
            }
        });
        ArrayList<Issue> issues = answer.get(20, TimeUnit.SECONDS);
        assertEquals(101, issues.get(0).id);
        assertEquals(102, issues.get(1).id);
    }

    @Test
    public void sha1HashesEveryByteOfTheText() throws Exception {
        // The expected value is SHA-1 over the default-charset bytes, printed as 40 lowercase hex
        // digits. BigInteger with signum 1 reads the digest as positive, and %040x restores
        // leading zeros. In UTF-8, é takes two bytes, so the four characters give five bytes.
        byte[] bytes = "café".getBytes();
        assertEquals(String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytes))), Engine.SHA1("café"));
    }
}
