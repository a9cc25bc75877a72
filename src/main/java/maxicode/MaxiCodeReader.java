/*
 * Decodes a MaxiCode symbol from a pure barcode image with ZXing. decode first checks for the
 * PURE_BARCODE hint. sampleGrid then maps the bounding box of the black pixels onto a 30 by 33
 * module grid, and the shared Decoder turns that grid into text and raw bytes. The result carries
 * no point locations, and it gets the error correction level as metadata when the decoder reports
 * one. Checked ZXing exceptions pass out of decode undeclared through rethrow.
 */
package maxicode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.maxicode.decoder.Decoder;

import java.util.Map;

public final class MaxiCodeReader implements Reader {
    /**
     * Shared zero-length array, because a MaxiCode result carries no point locations.
     */
    private static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];
    private final Decoder decoder = new Decoder();

    @Override
    public void reset() {
    }

    /**
     * Reads one pixel at the centre of each module cell of the enclosing rectangle, so the symbol
     * must fill that rectangle exactly.
     */
    private static BitMatrix sampleGrid(BitMatrix bitMatrix) throws NotFoundException {
        int[] enclosingRectangle = bitMatrix.getEnclosingRectangle();
        if (enclosingRectangle != null) {
            int left = enclosingRectangle[0];
            int top = enclosingRectangle[1];
            int width = enclosingRectangle[2];
            int height = enclosingRectangle[3];
            BitMatrix grid = new BitMatrix(30, 33);
            for (int y = 0; y < 33; y++) {
                // Row y samples the centre of its band. With height 330 and top 0, row 0 reads
                // source row (0 + 165) / 33 = 5 and row 1 reads 15.
                int sourceY = (((y * height) + (height / 2)) / 33) + top;
                for (int x = 0; x < 30; x++) {
                    // Odd rows shift right by half a module, following the staggered rows of
                    // MaxiCode. With width 300 and left 0, column 0 reads x = 5 on even rows and
                    // (150 + 0 + 150) / 30 = 10 on odd rows.
                    if (bitMatrix.get((((((y & 1) * width) / 2) + ((x * width) + (width / 2))) / 30) + left, sourceY)) {
                        grid.set(x, y);
                    }
                }
            }
            return grid;
        }
        // An image with no black pixel has no rectangle and is reported as not found.
        throw NotFoundException.getNotFoundInstance();
    }

    @Override
    public Result decode(BinaryBitmap binaryBitmap) {
        return decode(binaryBitmap, null);
    }

    @Override
    public Result decode(BinaryBitmap binaryBitmap, Map<DecodeHintType, ?> hints) {
        try {
            // Only pure images are handled. Null hints, or hints without PURE_BARCODE, fail before
            // any sampling, so decode(image) with its null hints always ends here.
            if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
                throw NotFoundException.getNotFoundInstance();
            }
            DecoderResult decoderResult = this.decoder.decode(sampleGrid(binaryBitmap.getBlackMatrix()), hints);
            Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), EMPTY_POINTS, BarcodeFormat.MAXICODE);
            String errorCorrectionLevel = decoderResult.getECLevel();
            // The metadata entry is added only when the decoder reports a level.
            if (errorCorrectionLevel != null) {
                result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, errorCorrectionLevel);
            }
            return result;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
