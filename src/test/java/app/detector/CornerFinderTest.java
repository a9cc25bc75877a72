/*
 * Checks CornerFinder on a filled rectangle, on a blank image and on an image too small to use.
 */
package app.detector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

public class CornerFinderTest {

    @Test
    public void findsTheCornersOfADrawnRectangle() throws Exception {
        BitMatrix image = new BitMatrix(100, 80);
        image.setRegion(30, 20, 40, 30);

        // The expected order is top-left, bottom-left, top-right, bottom-right.
        ResultPoint[] corners = new CornerFinder(image).findCorners();

        // One pixel inside each corner of the rectangle x 30..69, y 20..49.
        assertArrayEquals(new ResultPoint[]{new ResultPoint(31, 21), new ResultPoint(31, 48),
                new ResultPoint(68, 21), new ResultPoint(68, 48)}, corners);
    }

    @Test
    public void blankOrTooSmallImagesHaveNoCorners() throws Exception {
        CornerFinder blank = new CornerFinder(new BitMatrix(100, 80));
        assertThrows(NotFoundException.class, blank::findCorners);
        // A 10 by 10 image is refused already by the constructor, while a blank one of usable size
        // fails only in findCorners.
        assertThrows(NotFoundException.class, () -> new CornerFinder(new BitMatrix(10, 10)));
    }
}
