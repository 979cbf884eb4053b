/*
 * Stand-in for the native PDF engine that the reader was built against, which can't be had here.
 * It hands the work to Apache PDFBox: opening a file with its password, page count and size,
 * drawing a page through a scale and an offset into ARGB pixels, and finding a text's rectangles.
 * Sizes and rectangles are in PDF points, with the origin at the page's top left.
 */
package ZalteroEMBSDK;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EMBJavaSupport {

    public static class Rectangle {
        public int left, top, right, bottom;

        public Rectangle(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    public static class RectangleF {
        public float left, top, right, bottom;

        public RectangleF(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /**
     * Opens a document; a null password is the empty one. maxMemory bounds the bytes kept in
     * memory (0: no bound). Throws FileNotFoundException, PDFBox's InvalidPasswordException, or
     * IOException for a file that isn't a PDF.
     */
    public static PDDocument openDocument(String path, String password, long maxMemory) throws IOException {
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) throw new FileNotFoundException(path);
        MemoryUsageSetting memory = maxMemory > 0 ? MemoryUsageSetting.setupMainMemoryOnly(maxMemory) : MemoryUsageSetting.setupMainMemoryOnly();
        return PDDocument.load(file, password == null ? "" : password, memory);
    }

    public static int countPages(PDDocument doc) {
        return doc.getNumberOfPages();
    }

    /** The page's width and height in points, rotation applied. */
    public static float[] pageSize(PDDocument doc, int page) {
        PDRectangle box = doc.getPage(page).getCropBox();
        int rotation = doc.getPage(page).getRotation();
        return rotation % 180 == 0 ? new float[]{box.getWidth(), box.getHeight()} : new float[]{box.getHeight(), box.getWidth()};
    }

    /**
     * Draws the page on white into width x height ARGB pixels: a point (px, py) lands on pixel
     * (originX + px * scaleX, originY + py * scaleY).
     */
    public static int[] renderPage(PDDocument doc, int page, int width, int height, float originX, float originY, float scaleX, float scaleY) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, width, height);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.translate(originX, originY);
        graphics.scale(scaleX, scaleY);
        new PDFRenderer(doc).renderPageToGraphics(page, graphics);
        graphics.dispose();
        return image.getRGB(0, 0, width, height, null, 0, width);
    }

    /** The page's text in reading order, one character per entry of positions (null for a break). */
    public static String pageText(PDDocument doc, int page, final List<TextPosition> positions) throws IOException {
        final StringBuilder text = new StringBuilder();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String chunk, List<TextPosition> glyphs) {
                for (TextPosition glyph : glyphs) {
                    for (int i = 0; i < glyph.getUnicode().length(); i++) {
                        text.append(glyph.getUnicode().charAt(i));
                        positions.add(glyph);
                    }
                }
                text.append(' ');
                positions.add(null);
            }
        };
        stripper.setSortByPosition(true);
        stripper.setStartPage(page + 1);
        stripper.setEndPage(page + 1);
        stripper.getText(doc);
        return text.toString();
    }

    /**
     * Each case-insensitive match of search, as one rectangle per line it spans, in points.
     */
    public static List<List<RectangleF>> findText(PDDocument doc, int page, String search) throws IOException {
        List<TextPosition> positions = new ArrayList<TextPosition>();
        String text = pageText(doc, page, positions).toLowerCase();
        String needle = search.toLowerCase();
        List<List<RectangleF>> matches = new ArrayList<List<RectangleF>>();
        if (needle.length() == 0) return matches;
        for (int start = text.indexOf(needle); start >= 0; start = text.indexOf(needle, start + needle.length())) {
            List<RectangleF> rects = new ArrayList<RectangleF>();
            RectangleF line = null;
            for (int i = start; i < start + needle.length(); i++) {
                TextPosition glyph = positions.get(i);
                if (glyph == null) continue;
                float left = glyph.getXDirAdj();
                float bottom = glyph.getYDirAdj();
                float top = bottom - glyph.getHeightDir();
                float right = left + glyph.getWidthDirAdj();
                if (line == null || Math.abs(line.bottom - bottom) > 1) {
                    line = new RectangleF(left, top, right, bottom);
                    rects.add(line);
                } else {
                    line.left = Math.min(line.left, left);
                    line.top = Math.min(line.top, top);
                    line.right = Math.max(line.right, right);
                }
            }
            matches.add(rects);
        }
        return matches;
    }

    public static void closeDocument(PDDocument doc) {
        try {
            doc.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
