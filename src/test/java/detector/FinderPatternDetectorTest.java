/*
 * Encodes a PDF417 symbol with the zxing writer and renders it back into a binarised image. It
 * then checks that FinderPatternDetector returns one set of the eight expected corner points. The
 * second test turns the symbol 180 degrees and passes true as the third argument. It expects the
 * same points and the upright black matrix in the result, and an empty point list for a blank
 * image.
 */
package detector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Writer;

import org.junit.Test;

public class FinderPatternDetectorTest {

    /**
     * Paints set modules black and clear ones white in a row-major ARGB array. Index i maps to
     * column i % width and row i / width, so with a width of 420, index 421 is column 1 of row 1.
     */
    private static BinaryBitmap bitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int[] pixels = new int[width * matrix.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % width, i / width) ? 0xFF000000 : 0xFFFFFFFF;
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, matrix.getHeight(), pixels)));
    }

    // The 420 x 132 symbol has a 30-pixel margin; start and stop patterns span rows 30..101.
    private static final ResultPoint[] CORNERS = {
            new ResultPoint(30, 30), new ResultPoint(30, 101), new ResultPoint(390, 30), new ResultPoint(390, 101),
            new ResultPoint(81, 30), new ResultPoint(81, 101), new ResultPoint(336, 30), new ResultPoint(336, 101)};

    @Test
    public void findsTheCornersOfAPdf417Symbol() throws Exception {
        // CORNERS describes the matrix the writer returns for exactly this text and requested
        // size, so changing either changes the expected points.
        BitMatrix symbol = new PDF417Writer().encode("PDF417 corners", BarcodeFormat.PDF_417, 400, 200);

        DetectionResult result = FinderPatternDetector.detect(bitmap(symbol), null, false);

        assertEquals(1, result.getPoints().size());
        assertArrayEquals(CORNERS, result.getPoints().get(0));
    }

    @Test
    public void upsideDownSymbolIsFoundInTheTurnedMatrix() throws Exception {
        BitMatrix symbol = new PDF417Writer().encode("PDF417 corners", BarcodeFormat.PDF_417, 400, 200);
        BitMatrix turned = symbol.clone();
        turned.rotate180();

        DetectionResult result = FinderPatternDetector.detect(bitmap(turned), null, true);

        assertArrayEquals(CORNERS, result.getPoints().get(0));
        // The returned matrix equals the unrotated symbol's black matrix, so the points refer to
        // that upright orientation and not to the image passed in.
        assertEquals(bitmap(symbol).getBlackMatrix(), result.getBitMatrix());
        // A blank 200 x 100 image yields an empty list of point sets rather than an exception.
        assertTrue(FinderPatternDetector.detect(bitmap(new BitMatrix(200, 100)), null, true).getPoints().isEmpty());
    }
}
