package maxicode;

import a6.c_2;

import java.util.Map;

import m5.e_2;
import m5.j_2;
import m5.l_2;
import m5.n_2;
import m5.o_2;
import m5.p_2;

import t5.b_2;

public final class MaxiCodeReader implements l_2 {
    private static final p_2[] EMPTY_POINTS = new p_2[0];
    private final c_2 decoder = new c_2();

    @Override
    public void reset() {
    }

    /**
     * Samples the enclosing rectangle into a 30 x 33 grid, one bit per module centre. Odd rows are
     * shifted right by half a module: with width 300, x = 0 samples column 5 on even rows and
     * column 10 on odd rows.
     */
    private static b_2 sampleGrid(b_2 bitMatrix) throws j_2 {
        int[] enclosingRectangle = bitMatrix.j();
        if (enclosingRectangle != null) {
            int left = enclosingRectangle[0];
            int top = enclosingRectangle[1];
            int width = enclosingRectangle[2];
            int height = enclosingRectangle[3];
            b_2 grid = new b_2(30, 33);
            for (int y = 0; y < 33; y++) {
                int sourceY = (((y * height) + (height / 2)) / 33) + top;
                for (int x = 0; x < 30; x++) {
                    if (bitMatrix.g((((((y & 1) * width) / 2) + ((x * width) + (width / 2))) / 30) + left, sourceY)) {
                        grid.p(x, y);
                    }
                }
            }
            return grid;
        }
        // With no enclosing rectangle there is nothing to sample.
        throw j_2.a();
    }

    @Override
    public n_2 a(m5.c_2 binaryBitmap) {
        return b(binaryBitmap, (Map<e_2, ?>) null);
    }

    @Override
    public n_2 b(m5.c_2 binaryBitmap, Map<e_2, ?> map) {
        try {
            // Only pure images are handled. Null hints, or hints without PURE_BARCODE, fail before
            // any sampling, so a() with its null hints always ends here.
            if (map == null || !map.containsKey(e_2.PURE_BARCODE)) {
                throw j_2.a();
            }
            t5.e_2 decoderResult = this.decoder.b(sampleGrid(binaryBitmap.a()), map);
            n_2 result = new n_2(decoderResult.h(), decoderResult.e(), EMPTY_POINTS, m5.a_2.MAXICODE);
            String errorCorrectionLevel = decoderResult.b();
            if (errorCorrectionLevel != null) {
                result.h(o_2.ERROR_CORRECTION_LEVEL, errorCorrectionLevel);
            }
            return result;
        } catch (Throwable thrown) {
            // Every failure leaves as it was thrown, checked or not.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
