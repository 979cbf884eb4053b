/*
 * Checks that entries added through one BSPackage can be read back by a fresh BSPackage opened on
 * the same path, that a second addFile under an existing name replaces its bytes, and that a name
 * never added reads back as null.
 */
package com.mellavan.bspackager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BSPackageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void replacedEntryReadsBackAfterReopening() throws Exception {
        String path = folder.getRoot() + "/thumb.bs";
        assertFalse(new BSPackage(path).isFileExist("thumb1.jpg"));
        BSPackage pack = new BSPackage(path);
        pack.addFile("thumb1.jpg", new byte[]{1, 2, 3});
        pack.addFile("thumb2.jpg", new byte[]{4});
        // Second write of thumb1.jpg: the reopened package must return these two bytes, not the
        // three written first, while thumb2.jpg keeps its own single byte.
        pack.addFile("thumb1.jpg", new byte[]{9, 8});

        BSPackage reopened = new BSPackage(path);
        assertArrayEquals(new byte[]{9, 8}, reopened.getFileInBytes("thumb1.jpg"));
        assertArrayEquals(new byte[]{4}, reopened.getFileInBytes("thumb2.jpg"));
        assertTrue(reopened.isFileExist("thumb2.jpg"));
        assertNull(reopened.getFileInBytes("thumb3.jpg"));
    }
}
