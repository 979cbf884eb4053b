/*
 * Round-trips a Subscriber and an Issue through Cache's save and load calls to the .tdb files in
 * the app's files directory, with and without a TextDB key. Before each test Engine's context is
 * set; afterwards the static key and the Cache state are cleared, but the files stay. saveBoth
 * writes both objects and then empties memory, so every later load must come from disk.
 */
package com.cyraren.hcknewsstand.core;

import com.cyraren.hcknewsstand.core.object.Issue;
import com.cyraren.hcknewsstand.core.object.Subscriber;
import com.mellavan.textdb.TextDB;
import com.mellavan.textdb.core.Key;
import com.mellavan.textdb.object.TextDBObjectJSON;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Cache saving into TextDB, enciphered under the device code. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    @Before
    public void context() {
        Engine.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void reset() {
        TextDB.setKey(null);
        Cache.subscriber = null;
        Cache.subscriberIssues.clear();
    }

    static String stored(String name) throws Exception {
        // Decodes the raw file as ISO-8859-1, which maps each byte to one char, so a plain-text
        // search works on enciphered bytes without decoding errors.
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".tdb").toPath()), "ISO-8859-1");
    }

    static void saveBoth() {
        Subscriber subscriber = new Subscriber();
        subscriber.subscriberID = 7;
        subscriber.email = "reader@newsstand.example";
        subscriber.subscriberUniqueID = "SUB-7";
        subscriber.acceptOffer = true;
        Cache.subscriber = subscriber;
        Cache.saveSubscriber();
        Issue issue = new Issue();
        issue.id = 5;
        issue.titleID = 2;
        issue.name = "Spring";
        issue.publicationDate = 1700000000000L;
        issue.totalPage = 12;
        issue.lastSeenPage = 4;
        issue.category.addAll(Arrays.asList("Business", "News"));
        issue.bookmark.addAll(Arrays.asList(3, 7));
        Cache.subscriberIssues.add(issue);
        Cache.saveSubscriberIssues();
        Cache.subscriber = null;
        Cache.subscriberIssues.clear();
    }

    @Test
    public void subscriberAndIssuesSurviveSaveAndLoadUnderAKey() throws Exception {
        TextDB.setKey("device-1");
        saveBoth();
        // Under a key, neither the e-mail nor a category appears in the files. Loading still
        // restores every field set in saveBoth, with the lists in their order.
        assertFalse(stored("subscriber").contains("reader@newsstand.example"));
        assertFalse(stored("subscriberissues").contains("Business"));

        Cache.loadSubscriber();
        Cache.loadSubscriberIssues();
        assertEquals("reader@newsstand.example", Cache.subscriber.email);
        assertEquals(7, Cache.subscriber.subscriberID);
        assertTrue(Cache.subscriber.acceptOffer);
        Issue issue = Cache.getIssueById(5, 2);
        assertEquals("Spring", issue.name);
        assertEquals(1700000000000L, issue.publicationDate);
        assertEquals(4, issue.lastSeenPage);
        assertEquals(Arrays.asList("Business", "News"), issue.category);
        assertEquals(Arrays.asList(3, 7), issue.bookmark);
    }

    @Test
    public void anotherKeyReadsNothingAndNoKeyStoresPlainText() throws Exception {
        TextDB.setKey("device-1");
        saveBoth();
        // Loading under a different key gives no subscriber and an empty list rather than an
        // error. With no key, the subscriber file holds the e-mail as plain text in a value
        // attribute.
        TextDB.setKey("device-2");
        Cache.loadSubscriber();
        Cache.loadSubscriberIssues();
        assertNull(Cache.subscriber);
        assertEquals(0, Cache.subscriberIssues.size());

        TextDB.setKey(null);
        saveBoth();
        assertTrue(stored("subscriber").contains("value=\"reader@newsstand.example\""));
        Cache.loadSubscriber();
        assertEquals("SUB-7", Cache.subscriber.subscriberUniqueID);
    }

    @Test
    public void jsonObjectsReadBackTheirTypeAndKeys() {
        TextDBObjectJSON object = new TextDBObjectJSON("issue");
        object.addKey(new Key("name", "Spring"));
        TextDBObjectJSON back = new TextDBObjectJSON();
        // Parsing generated JSON into a blank object must generate the same JSON again, type and
        // key included.
        back.parseJSON(object.generateJSON());
        assertEquals(object.generateJSON(), back.generateJSON());
    }

    @Test
    public void deletedSubscriberStaysGone() {
        // Runs with no key, since the reset after each test clears it; after delete, a load from
        // storage finds no subscriber.
        saveBoth();
        Cache.loadSubscriber();
        Cache.deleteSubscriber();
        Cache.loadSubscriber();
        assertNull(Cache.subscriber);
    }
}
