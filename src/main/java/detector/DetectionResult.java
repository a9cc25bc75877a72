package detector;

import java.util.List;

import m5.p_2;

import t5.b_2;

/**
 * Holds the matrix the points came from and one eight-slot point array per hit; the list may be
 * empty.
 */
public final class DetectionResult {
    private final b_2 bitMatrix;
    private final List<p_2[]> points;

    public DetectionResult(b_2 bitMatrix, List<p_2[]> points) {
        this.bitMatrix = bitMatrix;
        this.points = points;
    }

    public b_2 getBitMatrix() {
        return bitMatrix;
    }

    public List<p_2[]> getPoints() {
        return points;
    }
}
