/*
 * Draws a MaxiCode image inside the test and checks that MaxiCodeReader decodes it with the
 * PURE_BARCODE hint and throws NotFoundException without it. The builder fills the data codewords
 * and adds Reed-Solomon check codewords over the zxing MaxiCode field. It then reads the zxing
 * module-to-bit table by reflection and paints each set bit as a black square.
 */
package maxicode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Collections;

public class MaxiCodeReaderTest {

    /**
     * A pure mode-4 MaxiCode of upper-case text: 144 codewords with their error correction, drawn
     * as 10-pixel modules with odd rows half a module to the right, in zxing's module order.
     */
    private static BinaryBitmap maxiCode(String text) throws Exception {
        // Codeword 0 is the mode; each letter maps to its position in the alphabet, so "MAXICODE"
        // starts with 'M' - 'A' + 1 = 13, and 33 fills the unused codewords.
        int[] data = new int[94];
        data[0] = 4;
        for (int i = 1; i < data.length; i++) {
            data[i] = i <= text.length() ? text.charAt(i - 1) - 'A' + 1 : 33; // letters of set A, then pad
        }
        int[] codewords = new int[144];
        ReedSolomonEncoder rs = new ReedSolomonEncoder(GenericGF.MAXICODE_FIELD_64);
        // The first ten data codewords get ten check codewords, filling codewords 0 to 19.
        int[] primary = new int[20];
        System.arraycopy(data, 0, primary, 0, 10);
        rs.encode(primary, 10);
        System.arraycopy(primary, 0, codewords, 0, 20);
        // The remaining 84 data codewords are split by parity into two sets of 42, each given 20
        // check codewords. The 62 results are interleaved back so codeword 20 + 2i + parity holds
        // half[i], the last being 20 + 2 * 61 + 1 = 143.
        for (int parity = 0; parity < 2; parity++) {
            int[] half = new int[62];
            for (int i = 0; i < 42; i++) {
                half[i] = data[10 + 2 * i + parity];
            }
            rs.encode(half, 20);
            for (int i = 0; i < 62; i++) {
                codewords[20 + 2 * i + parity] = half[i];
            }
        }
        // Entries below zero mark positions that carry no bit and stay white.
        Field bitnr = Class.forName("com.google.zxing.maxicode.decoder.BitMatrixParser").getDeclaredField("BITNR");
        bitnr.setAccessible(true);
        int[][] order = (int[][]) bitnr.get(null);
        // A 20-pixel offset plus the widest row of 30 * 10 + 5 pixels and the 33 * 10 pixels of
        // rows fit inside 340 x 370.
        int width = 340;
        int height = 370;
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < 33; y++) {
            for (int x = 0; x < 30; x++) {
                int bit = order[y][x];
                // Bit b is in codeword b / 6, most significant first: bit 7 is codeword 1 shifted
                // by 5 - 1 = 4.
                if (bit >= 0 && (codewords[bit / 6] >> (5 - bit % 6) & 1) != 0) {
                    for (int p = 0; p < 100; p++) {
                        // Each module is a 10 x 10 block with p / 10 as its row and p % 10 as its
                        // column; module y = 1, x = 0 starts at pixel (25, 30).
                        pixels[(20 + 10 * y + p / 10) * width + 20 + 10 * x + 5 * (y & 1) + p % 10] = 0xFF000000;
                    }
                }
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }

    @Test
    public void decodesAPureMaxiCode() throws Exception {
        Result result = new MaxiCodeReader().decode(maxiCode("MAXICODE"),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));

        assertEquals("MAXICODE", result.getText());
        assertEquals(BarcodeFormat.MAXICODE, result.getBarcodeFormat());
    }

    @Test
    public void readsOnlyWhenToldTheImageIsPure() throws Exception {
        BinaryBitmap image = maxiCode("MAXICODE");
        // Without the hint the reader finds no symbol in this image.
        assertThrows(NotFoundException.class, () -> new MaxiCodeReader().decode(image));
    }
}
