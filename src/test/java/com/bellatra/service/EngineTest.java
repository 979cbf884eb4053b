/*
 * Checks the PDF engine's wrappers against one-page PDFs that PDFBox writes into a temporary
 * folder, protected with a user password. Each document is opened through WrapPDFFunc fitted to
 * 100 x 200 px, so page points are halved, and the tests check pixels, page counts, search
 * rectangles and the exception thrown for each opening or ordering failure. Robolectric supplies
 * android's Bitmap and Color on the JVM.
 */
package com.bellatra.service;

import ZalteroEMBSDK.EMBJavaSupport;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bellatra.exception.fileAccessException;
import com.bellatra.exception.formatException;
import com.bellatra.exception.noTextOnPageException;
import com.bellatra.exception.parameterException;
import com.bellatra.exception.passwordException;
import com.bellatra.exception.statusException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The PDF engine's wrappers, over a 200 x 400 point page locked with the device code. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Black square at points 0..100 x 0..100 from the top left, and "Hello" below it (text or not). */
    String pdf(boolean text) throws Exception {
        File file = folder.newFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 400));
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                // PDF coordinates start at the bottom left, so y 300..400 on the 400 point page is
                // its top 100 points.
                content.addRect(0, 300, 100, 100);
                content.fill();
                if (text) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 20);
                    // The baseline sits at x 20, 200 points up, halfway down the page.
                    content.newLineAtOffset(20, 200);
                    content.showText("Hello hello");
                    content.endText();
                }
            }
            doc.protect(new StandardProtectionPolicy("owner", "code-1", new AccessPermission()));
            doc.save(file);
        }
        return file.getPath();
    }

    @Test
    public void pageRendersFittedScaledAndMoved() throws Exception {
        // Fitting 200 x 400 points into 100 x 200 px halves everything: the square covers 0..50
        // px, so (45, 45) is black and (55, 55) white, and GetPageSizeX reports the fitted width
        // 100.
        ZalteroDoc doc = new WrapPDFFunc().createZalteroDoc(pdf(false), "code-1", 100, 200);
        assertEquals(1, doc.CountPages());
        assertTrue(doc.isValid());
        assertEquals(100f, doc.GetPageSizeX(0), 0);
        Bitmap whole = doc.getPageBitmap(0, 0, 0, 100, 200, 1, 1, 0, new EMBJavaSupport.Rectangle(0, 0, 100, 200));
        assertEquals(200, whole.getHeight());
        assertEquals(Color.BLACK, whole.getPixel(45, 45));
        assertEquals(Color.WHITE, whole.getPixel(55, 55));
        // Scale 2 maps the 0..100 point square to 0..100 px and the -40 offset shifts it to
        // -40..60, so (55, 55) is black and (65, 65) white.
        Bitmap zoomed = doc.getPageBitmap(0, -40, -40, 100, 200, 2, 2, 0, new EMBJavaSupport.Rectangle(0, 0, 100, 200));
        assertEquals(Color.BLACK, zoomed.getPixel(55, 55));
        assertEquals(Color.WHITE, zoomed.getPixel(65, 65));
        try {
            // Index 1 lies outside the one-page document.
            doc.getPageBitmap(1, 0, 0, 100, 200, 1, 1, 0, new EMBJavaSupport.Rectangle(0, 0, 100, 200));
            fail();
        } catch (parameterException expected) {
        }
        doc.close();
    }

    @Test
    public void openingFailuresMapToTheirExceptions() throws Exception {
        String path = pdf(false);
        // The same file with a wrong password, a missing path and a plain text file each map to
        // their own exception.
        try {
            new WrapPDFFunc().createZalteroDoc(path, "code-2", 100, 200);
            fail();
        } catch (passwordException expected) {
        }
        try {
            new WrapPDFFunc().createTextDoc(path + ".missing", "code-1", 100, 200);
            fail();
        } catch (fileAccessException expected) {
        }
        File text = folder.newFile();
        Files.write(text.toPath(), "not a pdf".getBytes());
        try {
            new WrapPDFFunc().createZalteroDoc(text.getPath(), "code-1", 100, 200);
            fail();
        } catch (formatException expected) {
        }
    }

    @Test
    public void searchStepsThroughMatchesInTheOpenedSpace() throws Exception {
        TextDoc doc = new WrapPDFFunc().createTextDoc(pdf(true), "code-1", 100, 200);
        doc.CountPages();
        doc.InitPage(0);
        try {
            // Searching before InitPDFTextPage is out of order even after CountPages and InitPage.
            doc.SearchStart();
            fail();
        } catch (statusException expected) {
        }
        doc.InitPDFTextPage();
        doc.setSearchText("HELLO");
        // The match ignores case: "HELLO" finds "Hello" first and FindNext then "hello".
        assertEquals(1, doc.SearchStart());
        EMBJavaSupport.RectangleF first = doc.GetHighLightMarkedRect(0);
        // x 20 points halves to 10 px; the baseline 200 points up on a 400 point page lies 100 px
        // from the top, so the box spans roughly 80..102.
        assertEquals(10f, first.left, 1);
        assertTrue(first.top > 80 && first.bottom < 102 && first.right > 20);
        assertEquals(1, doc.FindNext());
        assertTrue(doc.GetHighLightMarkedRect(0).left > first.right);
        // After the second match FindNext returns 0.
        assertEquals(0, doc.FindNext());

        TextDoc blank = new WrapPDFFunc().createTextDoc(pdf(false), "code-1", 100, 200);
        blank.CountPages();
        blank.InitPage(0);
        try {
            // A page with only the square has no text to search.
            blank.InitPDFTextPage();
            fail();
        } catch (noTextOnPageException expected) {
        }
    }
}
