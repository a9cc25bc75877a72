/*
 * Locates a square two-dimensional code in a black-and-white BitMatrix and returns its sampled
 * module grid. detect takes four corners from WhiteRectangleDetector and counts colour changes
 * along the four sides. The two calmest sides are treated as an L, whose meeting corner and ends
 * are found by counting, and module counts are estimated from lines toward the remaining corner.
 * That corner is then pushed one module outwards by a single-step or dual-step search, depending
 * on whether the code is near square, and the grid is sampled through GridSampler. A shape that
 * does not fit surfaces as NotFoundException.
 */
package app.datamatrix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.common.detector.WhiteRectangleDetector;

/**
 * <p>Finds the corners of a square two-dimensional code in a bit matrix and samples its module grid,
 * in essence "rectifying" or "deskewing" the code to prepare it for normal decoding.
 */
public final class DataMatrixDetector {

  /**
   * Sorts in ascending order of transition count. Counts are non-negative and bounded by the line
   * length.
   */
  private static final class TransitionComparator implements Serializable, Comparator<Transition> {
    @Override
    public int compare(Transition a, Transition b) {
      return a.getTransitions() - b.getTransitions();
    }
  }

  /**
   * One measured line: its two end points exactly as the caller passed them and the number of
   * colour changes counted between them.
   */
  private static final class Transition {

    private final ResultPoint from;
    private final ResultPoint to;
    private final int transitions;

    private Transition(ResultPoint from, ResultPoint to, int transitions) {
      this.from = from;
      this.to = to;
      this.transitions = transitions;
    }

    ResultPoint getFrom() {
      return from;
    }

    ResultPoint getTo() {
      return to;
    }

    int getTransitions() {
      return transitions;
    }

    @Override
    public String toString() {
      return from + "/" + to + '/' + transitions;
    }
  }

  private final BitMatrix image;
  /**
   * Built once from the image; its detect supplies the four starting corners.
   */
  private final WhiteRectangleDetector cornerFinder;

  /**
   * Declared to throw NotFoundException because building the WhiteRectangleDetector can throw it.
   */
  public DataMatrixDetector(BitMatrix image) throws NotFoundException {
    this.image = image;
    cornerFinder = new WhiteRectangleDetector(image);
  }

  /**
   * Builds two guesses for the fourth corner by pushing D one module further along each side that
   * meets it. The guess that stays in the image, or else balances the colour changes seen from C
   * and from B, wins. Returns null when neither guess is inside the image.
   */
  private ResultPoint findAlignmentCandidatesSingleStep(
      ResultPoint A, ResultPoint B, ResultPoint C, ResultPoint D, int size) {
    // Two candidates for the fourth corner: D moved one step further along each of its two sides.
    //
    // One step along the line from A to B.
    float stepAB = distanceRounded(A, B) / (float) size;

    // Lengths are whole numbers here. A zero length gives an infinite or NaN direction rather than
    // an exception, and isInsideImage rejects such a candidate.
    int lenCD = distanceRounded(C, D);
    // Raw offset from C to D; dividing it by the rounded length below gives roughly a unit vector,
    // so multiplying by a step moves that many pixels.
    float pXCD = D.getX() - C.getX();
    float pYCD = D.getY() - C.getY();
    // DX, DY is direction from C to D
    float dXCD = pXCD / lenCD;
    float dYCD = pYCD / lenCD;
    // Overshoot D by one step along the line from C to D
    ResultPoint alignmentCandidate1 = new ResultPoint(D.getX() + stepAB * dXCD, D.getY() + stepAB * dYCD);

    // The second step uses the same module count on the A to C side; for example, a 100 pixel side
    // with size 20 moves 5 pixels.
    float stepAC = distanceRounded(A, C) / (float) size;

    int lenBD = distanceRounded(B, D);
    float pXBD = D.getX() - B.getX();
    float pYBD = D.getY() - B.getY();
    // DX, DY is direction from B to D
    float dXBD = pXBD / lenBD;
    float dYBD = pYBD / lenBD;

    // Overshoot D by one step along the line from B to D
    ResultPoint alignmentCandidate2 = new ResultPoint(D.getX() + stepAC * dXBD, D.getY() + stepAC * dYBD);

    // A guess outside the image is never scored. When only one is inside it wins outright.
    if (!isInsideImage(alignmentCandidate1)) {
      if (isInsideImage(alignmentCandidate2)) {
        return alignmentCandidate2;
      } else {
        return null;
      }
    } else if (!isInsideImage(alignmentCandidate2)) {
      return alignmentCandidate1;
    }

    // A square code crosses about as many modules from C as from B, so the smaller difference
    // wins. On a tie the first candidate is kept.
    int v1 = transitionsBetween(C, alignmentCandidate1).getTransitions();
    int v2 = transitionsBetween(B, alignmentCandidate1).getTransitions();
    int score1 = Math.abs(v1 - v2);
    int w1 = transitionsBetween(C, alignmentCandidate2).getTransitions();
    int w2 = transitionsBetween(B, alignmentCandidate2).getTransitions();
    int score2 = Math.abs(w1 - w2);
    // For example, counts 10 and 12 score 2 against 9 and 14 scoring 5, so candidate 1 is
    // returned.
    if (score1 <= score2) {
      return alignmentCandidate1;
    } else {
      return alignmentCandidate2;
    }
  }

  /**
   * Same as the single-step search, but each side has its own module count. Steps along A to B use
   * hSize, and steps along A to C use vSize.
   */
  private ResultPoint findAlignmentCandidatesDualStep(
      ResultPoint A, ResultPoint B, ResultPoint C, ResultPoint D, int hSize, int vSize) {
    // Two candidates for the fourth corner: D moved one step further along each of its two sides.
    //
    // One step along the line from A to B.
    float stepAB = distanceRounded(A, B) / (float) hSize;

    // Built exactly as in the single-step search, except that stepAB divides by hSize.
    int lenCD = distanceRounded(C, D);
    float pXCD = D.getX() - C.getX();
    float pYCD = D.getY() - C.getY();
    // DX, DY is direction from C to D
    float dXCD = pXCD / lenCD;
    float dYCD = pYCD / lenCD;
    // Overshoot D by one step along the line from C to D
    ResultPoint alignmentCandidate1 = new ResultPoint(D.getX() + stepAB * dXCD, D.getY() + stepAB * dYCD);

    // For example, a 120 pixel side with vSize 24 gives a 5 pixel step.
    float stepAC = distanceRounded(A, C) / (float) vSize;

    int lenBD = distanceRounded(B, D);
    float pXBD = D.getX() - B.getX();
    float pYBD = D.getY() - B.getY();
    // DX, DY is direction from B to D
    float dXBD = pXBD / lenBD;
    float dYBD = pYBD / lenBD;

    // Overshoot D by one step along the line from B to D
    ResultPoint alignmentCandidate2 = new ResultPoint(D.getX() + stepAC * dXBD, D.getY() + stepAC * dYBD);

    // Only guesses inside the image are scored; when neither is inside, null leaves the caller's
    // corner unchanged.
    if (!isInsideImage(alignmentCandidate1)) {
      if (isInsideImage(alignmentCandidate2)) {
        return alignmentCandidate2;
      } else {
        return null;
      }
    } else if (!isInsideImage(alignmentCandidate2)) {
      return alignmentCandidate1;
    }

    int v1 = transitionsBetween(C, alignmentCandidate1).getTransitions();
    int v2 = transitionsBetween(B, alignmentCandidate1).getTransitions();
    int w1 = transitionsBetween(C, alignmentCandidate2).getTransitions();
    int w2 = transitionsBetween(B, alignmentCandidate2).getTransitions();
    // Scores each guess by how far its counts from C and from B miss the expected hSize and vSize.
    // The lower score wins, and ties go to the first candidate.
    int score1 = Math.abs(hSize - v1) + Math.abs(vSize - v2);
    // For example, with hSize 20 and vSize 24, counts 19 and 25 score 2 while 22 and 21 score 5,
    // so candidate 1 wins.
    int score2 = Math.abs(hSize - w1) + Math.abs(vSize - w2);
    if (score1 <= score2) {
      return alignmentCandidate1;
    } else {
    return alignmentCandidate2;
    }
  }

  /**
   * Euclidean distance rounded to the nearest whole pixel; for example, a 3 by 4 offset gives 5.
   */
  private static int distanceRounded(ResultPoint a, ResultPoint b) {
    return MathUtils.round(ResultPoint.distance(a, b));
  }

  /**
   * A key not yet present counts as zero, so the first call stores 1 and a corner shared by both
   * sides ends at 2.
   */
  private static void incrementCount(Map<ResultPoint, Integer> table, ResultPoint key) {
    Integer value = table.get(key);
    table.put(key, value == null ? 1 : value + 1);
  }

  /**
   * A candidate passes only when it lies within the image's width and height, so
   * transitionsBetween can read pixels up to it.
   */
  private boolean isInsideImage(ResultPoint point) {
    float x = point.getX();
    float y = point.getY();
    return (x >= 0.0f && x < image.getWidth() && y > 0.0f && y < image.getHeight());
  }

  private static BitMatrix sampleGrid(BitMatrix image, ResultPoint A, ResultPoint B,
      ResultPoint C, ResultPoint D, int hSize, int vSize) throws NotFoundException {
    // GridSampler.getInstance returns the shared static sampler. Its sampleGrid builds a
    // perspective transform from the four module-centre corners to the four image points and reads
    // one bit per module into a matrix hSize wide and vSize high.
    GridSampler transform = GridSampler.getInstance();
    return transform.sampleGrid(
        image,
        hSize,
        vSize,
        0.5f,
        0.5f,
        hSize - 0.5f,
        0.5f,
        hSize - 0.5f,
        vSize - 0.5f,
        0.5f,
        vSize - 0.5f,
        A.getX(),
        A.getY(),
        D.getX(),
        D.getY(),
        C.getX(),
        C.getY(),
        B.getX(),
        B.getY());
  }

  /**
   * Walks the pixels from one point to the other with integer line stepping and counts colour
   * changes. Coordinates are truncated to int. The end pixel itself is never read.
   */
  private Transition transitionsBetween(ResultPoint from, ResultPoint to) {
    int fromX = (int) from.getX();
    int fromY = (int) from.getY();
    int toX = (int) to.getX();
    int toY = (int) to.getY();
    // Swapping x and y for steep lines makes x the long axis, so the loop reads at most one pixel
    // per step along it; the reads swap the coordinates back.
    boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
    if (steep) {
      int temp = fromX;
      fromX = fromY;
      fromY = temp;
      temp = toX;
      toX = toY;
      toY = temp;
    }

    int dx = Math.abs(toX - fromX);
    int dy = Math.abs(toY - fromY);
    // Starting the error at minus half of dx centres the minor-axis steps; with dx 10 and dy 3 the
    // error runs -5, -2, +1, so y advances after the second pixel, then after the sixth and ninth.
    int error = -dx / 2;
    int xstep = fromX < toX ? 1 : -1;
    int ystep = fromY < toY ? 1 : -1;

    // Number of color changes seen along the line
    int transitions = 0;
    // Did we just see white or black?
    boolean inBlack = image.get(steep ? fromY : fromX, steep ? fromX : fromY);

    // inBlack starts from the start pixel's own colour, so the first pixel visited never counts as
    // a change.
    int x = fromX;
    int y = fromY;
    // When both points truncate to the same long-axis coordinate, the loop body never runs and the
    // count is 0.
    while (x != toX) {
      boolean isBlack = image.get(steep ? y : x, steep ? x : y);
      if (isBlack != inBlack) {
        transitions++;
        inBlack = isBlack;
      }

      error += dy;
      if (error > 0) {
        // Stops early if the minor axis has already reached its end.
        if (y == toY) {
          break;
        }
        y += ystep;
        error -= dx;
      }

      x += xstep;
    }

    // Keeps the caller's original points rather than the truncated ones, because detect uses them
    // as map keys to match corners.
    return new Transition(from,to,transitions);
  }

  /**
   * Returns the sampled module grid with the four corners it used; throws NotFoundException when
   * the corner finder, the L check or the sampler fails.
   */
  public DetectorResult detect() throws NotFoundException {

    ResultPoint[] corners = cornerFinder.detect();
    ResultPoint topLeft = corners[0];
    ResultPoint topRight = corners[1];
    ResultPoint bottomLeft = corners[2];
    ResultPoint bottomRight = corners[3];

    // Count the transitions along each side between the found corners
    List<Transition> sides = new ArrayList<>(4);
    sides.add(transitionsBetween(topLeft, topRight));
    sides.add(transitionsBetween(topLeft, bottomLeft));
    sides.add(transitionsBetween(topRight, bottomRight));
    sides.add(transitionsBetween(bottomLeft, bottomRight));
    // After sorting, indexes 0 and 1 hold the two sides with the fewest colour changes.
    Collections.sort(sides, new TransitionComparator());

    // The two sides with the fewest transitions are assumed to be the solid sides of the L.
    Transition firstSide = sides.get(0);
    Transition secondSide = sides.get(1);
    // For two adjacent sides the map gets three keys, the shared corner with count 2 and the two
    // far ends with 1; two parallel sides give four keys with 1.
    Map<ResultPoint, Integer> pointCount = new HashMap<>();
    incrementCount(pointCount, firstSide.getFrom());
    incrementCount(pointCount, firstSide.getTo());
    incrementCount(pointCount, secondSide.getFrom());
    incrementCount(pointCount, secondSide.getTo());

    // pointCount holds, for each end point of those two sides, how many of the sides touch it.

    ResultPoint maybeTopLeft = null;
    ResultPoint bottomMid = null;
    ResultPoint maybeBottomRight = null;
    // HashMap iteration order is not fixed, so which end lands in maybeTopLeft and which in
    // maybeBottomRight is arbitrary until orderBestPatterns sorts them.
    for (Map.Entry<ResultPoint, Integer> entry : pointCount.entrySet()) {
      ResultPoint point = entry.getKey();
      Integer value = entry.getValue();
      // If the two chosen sides are parallel, no point reaches 2. bottomMid then stays null and
      // detection fails below.
      if (value == 2) {
        bottomMid = point; // the corner where the two L sides meet
      } else {
        // Otherwise it's either top left or bottom right -- just assign the two arbitrarily now
        if (maybeTopLeft == null) {
          maybeTopLeft = point;
        } else {
          maybeBottomRight = point;
        }
      }
    }

    // Three distinct points are needed, one shared corner and two ends. Anything else fails with
    // NotFoundException.
    if (maybeTopLeft == null || bottomMid == null || maybeBottomRight == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    // The meeting corner is known but the other two might be switched
    ResultPoint[] corners2 = { maybeTopLeft, bottomMid, maybeBottomRight };

    // After this call, indexes 0 and 2 are read as the L's outer ends and index 1 as its meeting
    // corner.
    ResultPoint.orderBestPatterns(corners2);

    ResultPoint TL = corners2[0];
    ResultPoint bottomLeft2 = corners2[1];
    ResultPoint BR = corners2[2];


    // The missing corner is the first found corner that neither of the two sides touches
    if (pointCount.containsKey(topLeft)) {
      // topLeft already is the missing corner when pointCount lacks it. Otherwise the first found
      // corner that pointCount lacks is used.
      if (!pointCount.containsKey(topRight)) {
        topLeft = topRight;
      } else if (!pointCount.containsKey(bottomLeft)) {
        topLeft = bottomLeft;
      } else {
        topLeft = bottomRight;
      }
    }

    // Estimate the dimensions from the transitions towards the missing corner.
    int dimensionTop = transitionsBetween(BR, topLeft).getTransitions();
    int dimensionLeft = transitionsBetween(TL, topLeft).getTransitions();
    // Round up to an even number
    dimensionTop = (dimensionTop & 1) == 1 ? dimensionTop + 1 : dimensionTop;
    // Add two more
    dimensionTop += 2;
    // For example, 19 transitions become 20, then 22.
    dimensionLeft = (dimensionLeft & 1) == 1 ? dimensionLeft + 1 : dimensionLeft;
    dimensionLeft += 2;
    // Check whether the two dimensions are close enough to treat the code as square
    BitMatrix bits;
    DetectorResult result;

    // Each dimension must be under 7/4 of the other. Integer products avoid division. For example,
    // 20 and 34 pass (136 < 140), while 20 and 36 fail (144 > 140).
    if (dimensionTop * 4 < dimensionLeft * 7 && dimensionLeft * 4 < dimensionTop * 7) {
      // Nearly square: use one dimension for both sides
      ResultPoint correctedCorner = findAlignmentCandidatesSingleStep(
          bottomLeft2, TL, BR, topLeft, Math.min(dimensionLeft, dimensionTop));
      // Without a better guess, the found fourth corner is kept as is.
      if (correctedCorner != null) {
        topLeft = correctedCorner; // we have a new opp side corner :)
      }
      // Counted again from both L ends to the corrected corner, and the larger count sets the
      // square's size.
      int modulesBetweenRightTrans = transitionsBetween(BR, topLeft).getTransitions();
      int modulesBetweenTopTrans = transitionsBetween(TL, topLeft).getTransitions();
      int modulesBetweenX = Math.max(modulesBetweenRightTrans, modulesBetweenTopTrans);
      // For example, 21 becomes 22 and stays 22, while 22 becomes 23 and then 24.
      modulesBetweenX += 1;
      // Round up to an even number
      modulesBetweenX = (modulesBetweenX & 1) == 1 ? modulesBetweenX + 1 : modulesBetweenX;
      // The argument order matters. Grid corners (0.5,0.5), (h-0.5,0.5), (h-0.5,v-0.5) and
      // (0.5,v-0.5) map to BR, topLeft, TL and bottomLeft2 in turn, so samples fall on module
      // centres.
      bits = sampleGrid(image, BR, bottomLeft2, TL, topLeft, modulesBetweenX, modulesBetweenX);
      // The corners are reported in the order passed to sampleGrid, with the fourth corner,
      // corrected or not, last.
      result = new DetectorResult(bits, new ResultPoint[] { BR, bottomLeft2, TL, topLeft });
      return result;
    }

    // Not near square: dimensionTop is passed as hSize and dimensionLeft as vSize, so each side
    // keeps its own estimate.
    ResultPoint correctedCorner = findAlignmentCandidatesDualStep(
        bottomLeft2, TL, BR, topLeft, dimensionTop, dimensionLeft);
    if (correctedCorner != null) {
      topLeft = correctedCorner; // we have a new opp side corner :)
    }

    // Recompute dimension
    dimensionTop = transitionsBetween(BR, topLeft).getTransitions();
    // Unlike the first estimate, no 2 is added here. The grid uses the recounted values rounded up
    // to even.
    dimensionLeft = transitionsBetween(TL, topLeft).getTransitions();

    // Round up to an even number
    dimensionTop = (dimensionTop & 1) == 1 ? dimensionTop + 1 : dimensionTop;
    dimensionLeft = (dimensionLeft & 1) == 1 ? dimensionLeft + 1 : dimensionLeft;
    // The grid is dimensionTop modules wide and dimensionLeft high; for example, counts 17 and 26
    // give an 18 by 26 grid.
    bits = sampleGrid(image, BR, bottomLeft2, TL, topLeft, dimensionTop, dimensionLeft);
    result = new DetectorResult(bits, new ResultPoint[] { BR, bottomLeft2, TL, topLeft });
    return result;
  }
}
