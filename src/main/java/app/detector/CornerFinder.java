/*
 * Locates the four corners of a dark region in a BitMatrix. The constructor fixes a small square
 * around a start point and rejects it if any edge falls outside the image. findCorners then pushes
 * the right, bottom, left and top edges outward in turn, repeating passes until a pass moves no
 * edge, and fails if an edge reaches the image border. Inside the final box it scans short
 * diagonals inward from each box corner with findBlackPointOnLine to find the set pixel nearest
 * that corner. expandCorners then moves each of those four points by one pixel before they are
 * returned.
 */
package app.detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

/**
 * Finds the four corners of a region of set pixels by growing a box from a starting point
 * until none of its borders contains a set pixel.
 */
public final class CornerFinder {
    private final BitMatrix image;
    /**
     * Cached image size; findCorners treats reaching width or height as running off the image.
     */
    private final int width;
    private final int height;
    /**
     * Inclusive edges of the starting square, fixed at construction; findCorners works on local
     * copies, so repeated calls start from the same square.
     */
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;

    public CornerFinder(BitMatrix image) throws NotFoundException {
        // Starts from a 10-pixel square at the image centre, so halfsize is 5. A 10-pixel-wide
        // image gives x = 5 and right = 10, which is not below the width, so each dimension needs
        // at least 11 pixels.
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    /**
     * @param image        barcode image to find a rectangle in
     * @param initDistance size of the initial square around (x, y)
     * @param x            x
     * @param y            y
     * @throws NotFoundException if image is too small to be accommodated
     */
    public CornerFinder(BitMatrix image, int initDistance, int x, int y) throws NotFoundException {
        this.image = image;
        this.height = image.getHeight();
        this.width = image.getWidth();
        // Integer division, so an odd initDistance such as 7 gives halfsize 3 and a span from x -
        // 3 to x + 3.
        int halfsize = initDistance / 2;
        this.left = x - halfsize;
        this.right = x + halfsize;
        this.top = y - halfsize;
        this.bottom = y + halfsize;
        // Right and bottom are inclusive pixel indices, so they must stay strictly below width and
        // height.
        if (this.top < 0 || this.left < 0 || this.bottom >= height || this.right >= width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * Shifts each point by one pixel; the directions depend on which half of the image the first point lies in.
     */
    private ResultPoint[] expandCorners(ResultPoint tl, ResultPoint tr, ResultPoint dl, ResultPoint dr) {
        float tlX = tl.getX();
        float tlY = tl.getY();
        float trX = tr.getX();
        float trY = tr.getY();
        float dlX = dl.getX();
        float dlY = dl.getY();
        float drX = dr.getX();
        float drY = dr.getY();

        // The branch depends only on the first argument's x against half the width: for a width of
        // 100, an x of 30 takes the first branch and 60 the second. Either way the output order is
        // the fourth, second, third, then first argument, each moved one pixel on both axes.
        if (tlX < this.width / 2f) {
            return new ResultPoint[]{new ResultPoint(drX - 1.0F, drY + 1.0F),
                    new ResultPoint(trX + 1.0F, trY + 1.0F),
                    new ResultPoint(dlX - 1.0F, dlY - 1.0F),
                    new ResultPoint(tlX + 1.0F, tlY - 1.0F),
            };
        } else {
            return new ResultPoint[]{new ResultPoint(drX + 1.0F, drY + 1.0F),
                    new ResultPoint(trX + 1.0F, trY - 1.0F),
                    new ResultPoint(dlX - 1.0F, dlY + 1.0F),
                    new ResultPoint(tlX - 1.0F, tlY - 1.0F),
            };
        }

    }

    /**
     * Checks an inclusive run from x0 to x1 and stops at the first set pixel. With isX true the
     * run lies along row y. With isX false the third argument is the column and x0..x1 are rows,
     * which is how findCorners tests its left and right edges.
     */
    private boolean hasBlackInRange(int x0, int x1, int y, boolean isX) {
        int x = x0;
        if (isX) while (x <= x1) {
            if (image.get(x, y)) {
                return true;
            }
            x++;
        }
        else while (x <= x1) {
            if (image.get(y, x)) {
                return true;
            }
            x++;
        }
        return false;
    }

    /**
     * Samples steps points from (x0, y0) toward the end point, where steps is the rounded length,
     * so the end point itself is never tested. From (0, 10) to (10, 0) the length is about 14.14,
     * giving 14 samples about 0.71 apart on each axis. A length that rounds to 0 skips the loop
     * and returns null.
     */
    private ResultPoint findBlackPointOnLine(float x0, float y0, float x1, float y1) {
        int steps = MathUtils.round(MathUtils.distance(x0, y0, x1, y1));
        float dx = (x1 - x0) / steps;
        float dy = (y1 - y0) / steps;
        for (int i = 0; i < steps; i++) {
            int x = MathUtils.round(x0 + i * dx);
            int y = MathUtils.round(y0 + i * dy);
            if (image.get(x, y)) return new ResultPoint(x, y);
        }
        return null;
    }

    public ResultPoint[] findCorners() throws NotFoundException {
        int l = left;
        int r = right;
        int t = top;
        int b = bottom;
        boolean extending = true;
        boolean updatedLeft = false;
        boolean updatedRight = false;
        boolean updatedTop = false;
        boolean updatedBottom = false;
        boolean pixelsFound = true;
        boolean blackPointFound = false;
        // Each pass moves the edges in the fixed order right, bottom, left, top, and a later
        // edge's scan covers the span already widened by the earlier ones.
        while (extending) {
            boolean pixels = true;
            extending = false;
            // An edge that has never met a set pixel keeps stepping outward over empty lines; once
            // it has, it only advances while its current line has a set pixel. For example,
            // starting at r = 55 with ink first at column 60, r steps out to 60, then stops at the
            // first empty column past the ink.
            while ((pixels || !updatedRight) && r < width) {
                pixels = hasBlackInRange(t, b, r, false);
                if (pixels) {
                    r++;
                    updatedRight = true;
                    extending = true;
                } else if (!updatedRight) r++;
            }
            // Reaching the image border on any side ends the search as not found, so the region
            // must be surrounded by empty lines inside the image.
            if (r >= width) {
                pixelsFound = false;
                break;
            }
            pixels = true;
            while ((pixels || !updatedBottom) && b < height) {
                pixels = hasBlackInRange(l, r, b, true);
                if (pixels) {
                    b++;
                    extending = true;
                    updatedBottom = true;
                } else if (!updatedBottom) b++;
            }
            if (b >= height) {
                pixelsFound = false;
                break;
            }
            pixels = true;
            while ((pixels || !updatedLeft) && l >= 0) {
                pixels = hasBlackInRange(t, b, l, false);
                if (pixels) {
                    l--;
                    extending = true;
                    updatedLeft = true;
                } else if (!updatedLeft) l--;
            }
            if (l < 0) {
                pixelsFound = false;
                break;
            }
            pixels = true;
            while ((pixels || !updatedTop) && t >= 0) {
                pixels = hasBlackInRange(l, r, t, true);
                if (pixels) {
                    t--;
                    extending = true;
                    updatedTop = true;
                } else if (!updatedTop) t--;
            }
            if (t < 0) {
                pixelsFound = false;
                break;
            }
            // Any first pass that does not fail moves all four edges, so this flag is already set
            // before the final pass that moves nothing ends the loop.
            if (extending) {
                blackPointFound = true;
            }
        }

        // Check that we found anything
        if (!pixelsFound || !blackPointFound) {
            throw NotFoundException.getNotFoundInstance();
        }
        // Box width bounds every corner search: each diagonal grows to at most dim - 1 pixels per
        // axis.
        int dim = r - l;
        // Now search for pixel values on the borders to reconstruct the angles.
        ResultPoint tl = null;
        int i = 1;
        // Each round cuts the corner at (l, b) with a diagonal one pixel further in, from (l, b -
        // i) to (l + i, b), so the first hit is the set pixel closest to that corner by diagonal
        // distance. At i = 1 the length is about 1.41, which rounds to one sample, so only (l, b -
        // 1) is tested.
        while (tl == null && i < dim) {
            tl = findBlackPointOnLine(l, b - i, l + i, b);
            i++;
        }
        if (tl == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint bl = null;
        i = 1;
        while (bl == null && i < dim) {
            // Same search at corner (l, t), with the diagonal running from (l, t + i) to (l + i,
            // t).
            bl = findBlackPointOnLine(l, t + i, l + i, t);
            i++;
        }
        if (bl == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint tr = null;
        i = 1;
        while (tr == null && i < dim) {
            // Same search at corner (r, t).
            tr = findBlackPointOnLine(r, t + i, r - i, t);
            i++;
        }
        if (tr == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        ResultPoint br = null;
        i = 1;
        while (br == null && i < dim) {
            // Same search at corner (r, b).
            br = findBlackPointOnLine(r, b - i, r - i, b);
            i++;
        }
        if (br == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        // After expandCorners reorders its arguments, the array holds the moved points found near
        // (l, t), (l, b), (r, t) and (r, b), in that order.
        return expandCorners(br, tl, tr, bl);
    }

}
