/*
 * Renders Data Matrix symbols encoded by ZXing into clean bitmaps, checks that DataMatrixDetector
 * samples them well enough for ZXing's own Decoder to read the text back, and checks that an empty
 * image is refused.
 */
package app.datamatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import org.junit.Test;

import java.util.Collections;

public class DataMatrixDetectorTest {

    /** A Data Matrix symbol of the given shape, six pixels a module, on a white margin. */
    private static BitMatrix symbol(String text, SymbolShapeHint shape) {
        // With width and height 0, the loop below treats each bit of the result as one module.
        BitMatrix modules = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0,
                Collections.singletonMap(EncodeHintType.DATA_MATRIX_SHAPE, shape));
        // Six pixels per module plus a 20-pixel margin on each side: a 10 by 10 symbol becomes a
        // 100 by 100 image, with module (x, y) filling pixels 20+6x to 25+6x.
        BitMatrix image = new BitMatrix(modules.getWidth() * 6 + 40, modules.getHeight() * 6 + 40);
        for (int y = 0; y < modules.getHeight(); y++) {
            for (int x = 0; x < modules.getWidth(); x++) {
                if (modules.get(x, y)) {
                    image.setRegion(20 + x * 6, 20 + y * 6, 6, 6);
                }
            }
        }
        return image;
    }

    @Test
    public void samplesSquareAndRectangularSymbolsToTheirModules() throws Exception {
        DetectorResult square = new DataMatrixDetector(symbol("Square code", SymbolShapeHint.FORCE_SQUARE)).detect();
        // Decoding the sampled bits back to the same text proves every module was sampled at the
        // right place.
        assertEquals("Square code", new Decoder().decode(square.getBits()).getText());
        assertEquals(4, square.getPoints().length);

        DetectorResult wide = new DataMatrixDetector(symbol("Wide code", SymbolShapeHint.FORCE_RECTANGLE)).detect();
        // For the rectangle only the decoded text is checked.
        assertEquals("Wide code", new Decoder().decode(wide.getBits()).getText());
    }

    @Test
    public void blankImageHasNoSymbol() throws Exception {
        DataMatrixDetector detector = new DataMatrixDetector(new BitMatrix(60, 60));
        // Here the failure comes from detect, not from the constructor.
        assertThrows(NotFoundException.class, detector::detect);
    }
}
