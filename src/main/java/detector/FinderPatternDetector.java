/*
 * Searches a binarized image for pairs of vertical guard strips: a left one with bar widths in the
 * ratio 8-1-1-1-1-1-1-3 and a right one with 7-1-1-3-1-1-1-2-1. Each pair is an eight-entry
 * ResultPoint array. Slots 0 to 3 hold the outer corners (left top, left bottom, right top, right
 * bottom), and slots 4 to 7 hold the inner corners in the same order. detect drives
 * findPatternRows, which repeatedly calls findPatternPair. That finds each side with
 * findEdgePattern, which matches single rows with findRun and judges widths with scoreRatio.
 */
package detector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

public final class FinderPatternDetector {

    /**
     * Targets for the left strip's top start, top end, bottom start and bottom end: start x values
     * land in outer slots 0 and 1, end x values in inner slots 4 and 5.
     */
    private static final int[] leftPattern = {0, 4, 1, 5};
    /**
     * Right strip targets: its start x values go to inner slots 6 and 7 and its end x values to
     * outer slots 2 and 3, so slots 0 to 3 bound the whole pair.
     */
    private static final int[] rightPattern = {6, 2, 7, 3};

    /**
     * Relative bar widths alternating black and white, starting with black; the left guard totals
     * 17 units and the right 18.
     */
    private static final int[] leftGuard = {8, 1, 1, 1, 1, 1, 1, 3};
    private static final int[] rightGuard = {7, 1, 1, 3, 1, 1, 1, 2, 1};

    /**
     * Places in[i] at out[indices[i]]; in must have at least as many entries as indices.
     */
    private static void copyByIndex(ResultPoint[] out, ResultPoint[] in, final int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            int pos = indices[i];
            out[pos] = in[i];
        }
    }

    public static DetectionResult detect(final BinaryBitmap image, final Map<DecodeHintType, ?> hints, boolean multiple) throws NotFoundException {
        BitMatrix matrix = image.getBlackMatrix();
        List<ResultPoint[]> result = findPatternRows(multiple, matrix);

        // Only when nothing is found does it retry, once, on a clone after rotate180(); the result carries
        // the matrix that was searched last.
        if (result.isEmpty()) {
            matrix = matrix.clone();
            matrix.rotate180();
            result = findPatternRows(multiple, matrix);
        }

        return new DetectionResult(matrix, result);
    }

    /**
     * Scans top to bottom. With multiple false it returns after the first pair. Otherwise it
     * continues along the band from the last pair's right edge; when the band yields nothing more,
     * it jumps 5 rows below the lowest bottom corner seen and restarts at column 0. It stops when
     * a fresh band finds nothing or y reaches the height.
     */
    private static List<ResultPoint[]> findPatternRows(boolean multiple, BitMatrix matrix) {
        int y = 0;
        int maxY = matrix.getHeight();
        List<ResultPoint[]> result = new ArrayList<>();

        boolean foundInRow = false;
        int startColumn = 0;
        while (y < maxY) {
            ResultPoint[] possibleCenters = findPatternPair(matrix, y, startColumn);
            // Slots 0 and 3 come from different sides, so a pair with only one side found still
            // counts as a hit.
            if (possibleCenters[0] == null && possibleCenters[3] == null) {
                if (!foundInRow) {
                    break;
                }
                // Nothing more in this row: restart from the left, below the lowest pattern found so far
                foundInRow = false;
                startColumn = 0;
                for (ResultPoint[] item : result) {
                    ResultPoint leftBottom = item[1];
                    if (leftBottom != null) {
                        y = (int) Math.max(y, leftBottom.getY());
                    }
                    ResultPoint rightBottom = item[3];
                    if (rightBottom != null) {
                        y = Math.max(y, (int) rightBottom.getY());
                    }
                }
                y += 5;
                continue;
            }
            foundInRow = true;
            result.add(possibleCenters);
            if (!multiple) {
                break;
            }
            // Resumes from the right strip's top end, or from the left strip's top end when only
            // the left side was found.
            if (possibleCenters[2] != null) {
                startColumn = (int) possibleCenters[2].getX();
                y = (int) possibleCenters[2].getY();
            } else {
                startColumn = (int) possibleCenters[4].getX();
                y = (int) possibleCenters[4].getY();
            }
        }
        return result;
    }

    // Looks for a run of bars matching the pattern in row y; returns its start and end x, or null
    private static int[] findRun(final BitMatrix matrix, int x, int y, final int maxX, final boolean color, final int[] pattern, final int[] counters) {
        Arrays.fill(counters, 0, counters.length, 0);
        int xw = x;
        {
            int i = 0;
            // Backs up at most 3 pixels while get is true, so a run may begin just left of x.
            while (xw > 0 && matrix.get(xw, y) && i++ < 3) {
                xw--;
            }
        }
        int start = xw;
        // With color false the first bar counted is black, because a pixel adds to counters[p]
        // while its value differs from isWhite.
        boolean isWhite = color;
        int p = 0;
        int cnt = pattern.length;
        while (xw < maxX) {
            boolean isBlack = matrix.get(xw, y);
            if (isBlack != isWhite) {
                counters[p]++;
            } else {
                // When a colour change arrives with every bar filled, the window is accepted if
                // its score is below 0.42, and xw, the first pixel past it, is returned as the
                // end. Otherwise the first black and white bars are dropped, start moves past
                // them, and matching continues with the rest.
                if (p == cnt - 1) {
                    float score = scoreRatio(counters, pattern, 0.8f);
                    if (score < 0.42f) {
                        return new int[]{start, xw};
                    }
                    start += counters[0] + counters[1];
                    System.arraycopy(counters, 2, counters, 0, p - 1);
                    counters[p - 1] = 0;
                    counters[p] = 0;
                    p--;
                } else {
                    p++;
                }
                // The new bar begins with the pixel that changed colour.
                counters[p] = 1;
                isWhite = !isWhite;
            }
            xw++;
        }
        // A window that reaches the row's right edge is scored once more, and its end is the last
        // pixel, xw - 1.
        if (p == cnt - 1) {
            float score = scoreRatio(counters, pattern, 0.8f);
            if (score < 0.42f) {
                return new int[]{start, xw - 1};
            }
        }
        return null;
    }

    /**
     * Finds one guard strip and returns its top start, top end, bottom start and bottom end, or
     * four nulls. Rows are probed every 5 pixels from py, each starting at px. The first match is
     * walked upward to the strip's top and then followed down row by row.
     */
    private static ResultPoint[] findEdgePattern(final BitMatrix matrix, final int maxY, final int maxX, final int py, final int px, final int[] guard) {
        int x = px;
        int y = py;
        ResultPoint[] result = new ResultPoint[4];
        final int len = guard.length;
        int[] counts = new int[len];

        boolean ok = false;
        while (y < maxY) {
            int[] res1 = findRun(matrix, x, y, maxX, false, guard, counts);
            if (res1 != null) {
                // Walk upwards while the pattern is still found
                while (y > 0) {
                    y -= 1;
                    int[] res2 = findRun(matrix, x, y, maxX, false, guard, counts);
                    if (res2 == null) {
                        y += 1;
                        break;
                    }
                    res1 = res2;
                }
                result[0] = new ResultPoint(res1[0], y);
                result[1] = new ResultPoint(res1[1], y);
                ok = true;
                break;
            }
            y += 5;
        }

        int endY = y + 1;
        if (ok) {
            final int[] minL = new int[]{(int) result[0].getX(), (int) result[1].getX()};
            int noBars = 0;
            while (endY < maxY) {
                final int[] res1 = findRun(matrix, minL[0], endY, maxX, false, guard, counts);
                // A row continues the strip only when both of its ends lie within 4 pixels of the
                // previous row's ends; accepted ends replace minL, so the strip may drift
                // gradually.
                if (res1 != null && Math.abs(minL[0] - res1[0]) < 5 && Math.abs(minL[1] - res1[1]) < 5) {
                    minL[0] = res1[0];
                    minL[1] = res1[1];
                    noBars = 0;
                } else {
                    // The 27th consecutive miss breaks the loop, and subtracting noBars + 1 moves
                    // endY back to the last matching row. Example: last match at row 80, misses at
                    // 81 to 107, break at 107 with noBars 26, so endY is 107 - 27 = 80. Reaching
                    // maxY gives the same landing.
                    if (noBars > 25)
                        break;
                    noBars += 1;
                }
                endY += 1;
            }

            endY -= (noBars + 1);
            result[2] = new ResultPoint(minL[0], endY);
            result[3] = new ResultPoint(minL[1], endY);
        }
        // Strips under 10 rows tall are discarded, e.g. top at row 40 and bottom at 45. When
        // nothing matched, endY - y is 1, so the result stays all null.
        if (endY - y < 10) {
            Arrays.fill(result, null);
        }

        return result;
    }

    /**
     * The left search starts at (px, py). The right search starts at the left strip's top end
     * (slot 4) when one was found, and otherwise from the same point as the left search.
     */
    private static ResultPoint[] findPatternPair(final BitMatrix matrix, final int py, final int px) {
        final int maxY = matrix.getHeight();
        final int maxX = matrix.getWidth();
        int y = py;
        int x = px;
        ResultPoint[] result = new ResultPoint[8];
        ResultPoint[] leftNode = findEdgePattern(matrix, maxY, maxX, y, x, leftGuard);
        copyByIndex(result, leftNode, leftPattern);

        if (result[4] != null) {
            x = (int) result[4].getX();
            y = (int) result[4].getY();
        }

        ResultPoint[] rightNode = findEdgePattern(matrix, maxY, maxX, y, x, rightGuard);
        copyByIndex(result, rightNode, rightPattern);
        return result;
    }

    /**
     * Returns the mean absolute difference per pixel between the observed widths and the pattern
     * scaled to the same total; any bar off by more than maxIndividualVariance units gives
     * infinity. Example: left guard widths 16,2,2,2,2,2,2,6 total 34 pixels over 17 units, so the
     * unit is 2, every bar matches and the score is 0. With a unit of 2, one bar off by more than
     * 1.6 pixels fails.
     */
    private static float scoreRatio(final int[] observed, final int[] pattern, final float maxIndividualVariance) {
        final int numCounters = observed.length;
        int total = 0;
        int patternLength = 0;

        for (int i = 0; i < numCounters; i++) {
            total += observed[i];
            patternLength += pattern[i];
        }

        // If we don't even have one pixel per unit of bar width, assume this is too small
        // to reliably match, so fail:
        if (total < patternLength) {
            return Float.POSITIVE_INFINITY;
        }

        final float unitBarWidth = (float) total / patternLength;
        final float maxIndividualVariance2 = maxIndividualVariance * unitBarWidth;

        float totalVariance = 0.0f;
        for (int x = 0; x < numCounters; x++) {
            final int counter = observed[x];
            final float scaledPattern = pattern[x] * unitBarWidth;
            final float variance = counter > scaledPattern ? counter - scaledPattern : scaledPattern - counter;
            if (variance > maxIndividualVariance2) {
                return Float.POSITIVE_INFINITY;
            }
            totalVariance += variance;
        }
        return totalVariance / total;
    }
}
