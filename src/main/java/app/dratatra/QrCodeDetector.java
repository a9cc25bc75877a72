package app.dratatra;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import m5.j_2;
import m5.p_2;

import t5.g_2;
import t5.i_2;

/**
 * <p>Finds the corners of a square two-dimensional code in a bit matrix and samples its module grid,
 * in essence "rectifying" or "deskewing" the code to prepare it for normal decoding.
 */
public final class QrCodeDetector {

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

  private static final class Transition {

    private final p_2 from;
    private final p_2 to;
    private final int transitions;

    private Transition(p_2 from, p_2 to, int transitions) {
      this.from = from;
      this.to = to;
      this.transitions = transitions;
    }

    p_2 getFrom() {
      return from;
    }

    p_2 getTo() {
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

  private final t5.b_2 image;
  private final u5.b_2 cornerFinder;

  public QrCodeDetector(t5.b_2 image) {
    this.image = image;
    cornerFinder = new u5.b_2(image);
  }

  /**
   * Builds two guesses for the fourth corner by pushing D one module further along each side that
   * meets it. The guess that stays in the image, or else balances the colour changes seen from C
   * and from B, wins. Returns null when neither guess is inside the image.
   */
  private p_2 findAlignmentCandidatesSingleStep(
      p_2 A, p_2 B, p_2 C, p_2 D, int size) {
    // Two candidates for the fourth corner: D moved one step further along each of its two sides.
    //
    // One step along the line from A to B.
    float stepAB = distanceRounded(A, B) / (float) size;

    // Lengths are whole numbers here. A zero length gives an infinite or NaN direction rather than
    // an exception, and isInsideImage rejects such a candidate.
    int lenCD = distanceRounded(C, D);
    float pXCD = D.c() - C.c();
    float pYCD = D.d() - C.d();
    // DX, DY is direction from C to D
    float dXCD = pXCD / lenCD;
    float dYCD = pYCD / lenCD;
    // Overshoot D by one step along the line from C to D
    p_2 alignmentCandidate1 = new p_2(D.c() + stepAB * dXCD, D.d() + stepAB * dYCD);

    float stepAC = distanceRounded(A, C) / (float) size;

    int lenBD = distanceRounded(B, D);
    float pXBD = D.c() - B.c();
    float pYBD = D.d() - B.d();
    // DX, DY is direction from B to D
    float dXBD = pXBD / lenBD;
    float dYBD = pYBD / lenBD;

    // Overshoot D by one step along the line from B to D
    p_2 alignmentCandidate2 = new p_2(D.c() + stepAC * dXBD, D.d() + stepAC * dYBD);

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
  private p_2 findAlignmentCandidatesDualStep(
      p_2 A, p_2 B, p_2 C, p_2 D, int hSize, int vSize) {
    // Two candidates for the fourth corner: D moved one step further along each of its two sides.
    //
    // One step along the line from A to B.
    float stepAB = distanceRounded(A, B) / (float) hSize;

    int lenCD = distanceRounded(C, D);
    float pXCD = D.c() - C.c();
    float pYCD = D.d() - C.d();
    // DX, DY is direction from C to D
    float dXCD = pXCD / lenCD;
    float dYCD = pYCD / lenCD;
    // Overshoot D by one step along the line from C to D
    p_2 alignmentCandidate1 = new p_2(D.c() + stepAB * dXCD, D.d() + stepAB * dYCD);

    float stepAC = distanceRounded(A, C) / (float) vSize;

    int lenBD = distanceRounded(B, D);
    float pXBD = D.c() - B.c();
    float pYBD = D.d() - B.d();
    // DX, DY is direction from B to D
    float dXBD = pXBD / lenBD;
    float dYBD = pYBD / lenBD;

    // Overshoot D by one step along the line from B to D
    p_2 alignmentCandidate2 = new p_2(D.c() + stepAC * dXBD, D.d() + stepAC * dYBD);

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
    int score2 = Math.abs(hSize - w1) + Math.abs(vSize - w2);
    if (score1 <= score2) {
      return alignmentCandidate1;
    } else {
    return alignmentCandidate2;
    }
  }

  private static int distanceRounded(p_2 a, p_2 b) {
    return u5.a_2.c(p_2.b(a, b));
  }

  private static void incrementCount(Map<p_2, Integer> table, p_2 key) {
    Integer value = table.get(key);
    table.put(key, value == null ? 1 : value + 1);
  }

  private boolean isInsideImage(p_2 point) {
    float x = point.c();
    float y = point.d();
    return (x >= 0.0f && x < image.n() && y > 0.0f && y < image.k());
  }

  private static t5.b_2 sampleGrid(t5.b_2 image, p_2 A, p_2 B,
      p_2 C, p_2 D, int hSize, int vSize) {
    i_2 transform = i_2.b();
    return transform.c(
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
        A.c(),
        A.d(),
        D.c(),
        D.d(),
        C.c(),
        C.d(),
        B.c(),
        B.d());
  }

  /**
   * Walks the pixels from one point to the other with integer line stepping and counts colour
   * changes. Coordinates are truncated to int. The end pixel itself is never read.
   */
  private Transition transitionsBetween(p_2 from, p_2 to) {
    int fromX = (int) from.c();
    int fromY = (int) from.d();
    int toX = (int) to.c();
    int toY = (int) to.d();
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
    int error = -dx / 2;
    int xstep = fromX < toX ? 1 : -1;
    int ystep = fromY < toY ? 1 : -1;

    // Number of color changes seen along the line
    int transitions = 0;
    // Did we just see white or black?
    boolean inBlack = image.g(steep ? fromY : fromX, steep ? fromX : fromY);

    // inBlack starts from the start pixel's own colour, so the first pixel visited never counts as
    // a change.
    int x = fromX;
    int y = fromY;
    while (x != toX) {
      boolean isBlack = image.g(steep ? y : x, steep ? x : y);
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

  public g_2 detect() throws j_2 {

    p_2[] corners = cornerFinder.c();
    p_2 topLeft = corners[0];
    p_2 topRight = corners[1];
    p_2 bottomLeft = corners[2];
    p_2 bottomRight = corners[3];

    // Count the transitions along each side between the found corners
    List<Transition> l = new ArrayList<>(4);
    l.add(transitionsBetween(topLeft, topRight));
    l.add(transitionsBetween(topLeft, bottomLeft));
    l.add(transitionsBetween(topRight, bottomRight));
    l.add(transitionsBetween(bottomLeft, bottomRight));
    // After sorting, indexes 0 and 1 hold the two sides with the fewest colour changes.
    Collections.sort(l, new TransitionComparator());

    // The two sides with the fewest transitions are assumed to be the solid sides of the L.
    Transition a = l.get(0);
    Transition b = l.get(1);
    Map<p_2, Integer> pointA = new HashMap<>();
    incrementCount(pointA, a.getFrom());
    incrementCount(pointA, a.getTo());
    incrementCount(pointA, b.getFrom());
    incrementCount(pointA, b.getTo());

    // pointA holds, for each end point of those two sides, how many of the sides touch it.

    p_2 maybeTopLeft = null;
    p_2 bottomMid = null;
    p_2 maybeBottomRight = null;
    for (Map.Entry<p_2, Integer> entry : pointA.entrySet()) {
      p_2 point = entry.getKey();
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
    // j_2.
    if (maybeTopLeft == null || bottomMid == null || maybeBottomRight == null) {
      throw j_2.a();
    }

    // The meeting corner is known but the other two might be switched
    p_2[] corners2 = { maybeTopLeft, bottomMid, maybeBottomRight };

    // After this call, indexes 0 and 2 are read as the L's outer ends and index 1 as its meeting
    // corner.
    p_2.e(corners2);

    p_2 TL = corners2[0];
    p_2 bottomLeft2 = corners2[1];
    p_2 BR = corners2[2];


    // The missing corner is the first found corner that neither of the two sides touches
    if (pointA.containsKey(topLeft)) {
      // topLeft already is the missing corner when pointA lacks it. Otherwise the first found
      // corner that pointA lacks is used.
      if (!pointA.containsKey(topRight)) {
        topLeft = topRight;
      } else if (!pointA.containsKey(bottomLeft)) {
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
    t5.b_2 bits;
    g_2 result;

    // Each dimension must be under 7/4 of the other. Integer products avoid division. For example,
    // 20 and 34 pass (136 < 140), while 20 and 36 fail (144 > 140).
    if (dimensionTop * 4 < dimensionLeft * 7 && dimensionLeft * 4 < dimensionTop * 7) {
      // Nearly square: use one dimension for both sides
      p_2 bottomRightZ = findAlignmentCandidatesSingleStep(
          bottomLeft2, TL, BR, topLeft, Math.min(dimensionLeft, dimensionTop));
      // Without a better guess, the found fourth corner is kept as is.
      if (bottomRightZ != null) {
        topLeft = bottomRightZ; // we have a new opp side corner :)
      }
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
      result = new g_2(bits, new p_2[] { BR, bottomLeft2, TL, topLeft });
      return result;
    }

    p_2 bottomRightZ = findAlignmentCandidatesDualStep(
        bottomLeft2, TL, BR, topLeft, dimensionTop, dimensionLeft);
    if (bottomRightZ != null) {
      topLeft = bottomRightZ; // we have a new opp side corner :)
    }

    // Recompute dimension
    dimensionTop = transitionsBetween(BR, topLeft).getTransitions();
    // Unlike the first estimate, no 2 is added here. The grid uses the recounted values rounded up
    // to even.
    dimensionLeft = transitionsBetween(TL, topLeft).getTransitions();

    // Round up to an even number
    dimensionTop = (dimensionTop & 1) == 1 ? dimensionTop + 1 : dimensionTop;
    dimensionLeft = (dimensionLeft & 1) == 1 ? dimensionLeft + 1 : dimensionLeft;
    bits = sampleGrid(image, BR, bottomLeft2, TL, topLeft, dimensionTop, dimensionLeft);
    result = new g_2(bits, new p_2[] { BR, bottomLeft2, TL, topLeft });
    return result;
  }
}
