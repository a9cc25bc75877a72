/*
 * Result of FinderPatternDetector.detect: the bit matrix that was searched, which may be a rotated
 * clone, and the eight-point pattern arrays found in it.
 */
package detector;

import java.util.List;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

public final class DetectionResult {
    private final BitMatrix bitMatrix;
    private final List<ResultPoint[]> points;

    public DetectionResult(BitMatrix bitMatrix, List<ResultPoint[]> points) {
        this.bitMatrix = bitMatrix;
        this.points = points;
    }

    public BitMatrix getBitMatrix() {
        return bitMatrix;
    }

    public List<ResultPoint[]> getPoints() {
        return points;
    }
}
