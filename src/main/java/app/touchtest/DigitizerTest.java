/*
 * Runs a touch-screen coverage test: circles are laid over the touch view, each disappears once a
 * pointer lands inside it, and the test passes when none remain. onSizeChanged builds the circles
 * and a trail bitmap at the view's size. handleTouch removes hit circles, draws finger trails into
 * that bitmap and arms a hold timeout, and drawContent paints circles and then the bitmap. The
 * active flag, set by start and cleared by release, gates both drawing and the timeout. Keeping
 * the first finger within one radius of its touch-down point for three seconds, with no other
 * action, fails the test.
 */
package app.touchtest;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.obdadex.nsystest.model.eResult;
import com.obdadex.nsystest.provision.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.sysinfo.MiscUtils;

public class DigitizerTest extends TouchTestScreen {
    private final Paint ballStrokePaint = new Paint();
    private final Paint ballFillPaint = new Paint();

    private Bitmap trailBitmap;
    private final Paint trailPaint = new Paint();

    /**
     * Centres of the circles still to be touched; handleTouch removes entries and an empty list
     * means the test has passed.
     */
    private final List<PointF> ballPositions = new ArrayList<>();

    /**
     * Maps a pointer id to the point where its last trail segment ended, so a trail grows in steps
     * rather than on every move event.
     */
    private final Map<Integer, PointF> activePointers = new HashMap<>();

    private final int circleRadius;
    private final int circleRadiusSquared;
    private final int trailSegment;
    private final boolean gridLayout;
    /**
     * Where the current ACTION_DOWN happened; a move of more than circleRadius away from it
     * cancels the hold timeout.
     */
    private PointF lastDownPoint;
    private boolean active;

    public DigitizerTest(ScreenCallback callback, boolean gridLayout) {
        super(callback, "TouchScreen", callback.getContext().getString(R.string.test_digitizer));

        Resources r = callback.getContext().getResources();
        ballStrokePaint.setColor(r.getColor(R.color.ball_stroke_color));
        ballStrokePaint.setStyle(Paint.Style.STROKE);
        ballStrokePaint.setStrokeWidth(2);

        ballFillPaint.setColor(r.getColor(R.color.ball_fill_color));
        ballFillPaint.setStyle(Paint.Style.FILL);

        trailPaint.setColor(r.getColor(R.color.ball_stroke_color));
        trailPaint.setStyle(Paint.Style.STROKE);
        trailPaint.setStrokeWidth(r.getDimensionPixelSize(R.dimen.digitizer_trail_width));

        this.circleRadius = r.getDimensionPixelSize(R.dimen.digitizer_circle_rad);
        this.circleRadiusSquared = circleRadius * circleRadius;
        this.trailSegment = r.getDimensionPixelSize(R.dimen.digitizer_trail_segment);
        this.gridLayout = gridLayout;
    }

    /**
     * Refills ballPositions for the view's current size and replaces the trail bitmap.
     * createBitmap rejects zero sizes, so this needs a laid-out view with positive width and
     * height.
     */
    private void rebuildBalls() {
        final View v = getTouchView();

        ballPositions.clear();

        final int k = circleRadius * 2;

        if (!gridLayout) {
            // Counts of circle-sized cells per axis, rounded. Example: radius 20 gives k = 40, and
            // a 400 by 800 view gives xstep 10 and ystep 20.
            final int xstep = Math.round(v.getWidth() / (float)k), ystep = Math.round(v.getHeight() / (float)k);

            final int x1 = circleRadius;
            final int y1 = circleRadius;

            // Centre of the last cell on each axis. In the 400 by 800 example x1 = y1 = 20, x2 =
            // 380 and y2 = 780.
            final int x2 = k * xstep - circleRadius;
            final int y2 = k * ystep - circleRadius;

            // Border row of balls along the top and bottom edges
            for(float x = x1; x < k * xstep; x += k) {
                // In the example this loop runs for x = 20, 60 … 380, adding ten circles on each
                // of the top and bottom rows.
                ballPositions.add(new PointF(x, y1));
                ballPositions.add(new PointF(x, y2));
            }

            // Border column of balls along the left and right edges
            for(float y = y1 + k; y < k * ystep - k; y += k) {
                // The side columns start one cell below the top row and stop one cell above the
                // bottom row, so corners are not added twice. In the example y runs 60 … 740,
                // giving 18 circles per side.
                ballPositions.add(new PointF(x1, y));
                ballPositions.add(new PointF(x2, y));
            }

            // The centre of the ring of circles, not of the view, because x2 and y2 come from the
            // rounded step counts.
            final PointF mid = new PointF((x1 + x2) / 2f, (y1 + y2) / 2f);
            ballPositions.add(mid);

            // Two diagonals through the centre
            final int xOffset = x1 + k;
            // Each diagonal ends one cell in from a corner circle, at (x1 + k, y1 + k).
            final int yOffset = y1 + k;
            final float diagonalLength = MiscUtils.distance(mid, xOffset, yOffset);
            // The number of steps from the centre to that end point, truncated. If it is zero the
            // loop below adds nothing.
            final int segmentCount = (int) (diagonalLength / k);
            final float xDiff = mid.x - xOffset;
            final float yDiff = mid.y - yOffset;
            // Dividing the offsets by segmentCount makes step i = segmentCount land exactly on
            // (xOffset, yOffset). Example: centre (200, 400) and end point (60, 60) give offsets
            // 140 and 340; with nine steps each step is about 15.6 by 37.8.
            final float xSegStep = xDiff / segmentCount;
            final float ySegStep = yDiff / segmentCount;

            for (int i = 1; i <= segmentCount; ++i) {
                final float xSegOffset = xSegStep * i;
                final float ySegOffset = ySegStep * i;
                // The four points mirror each step across both axes through the centre, forming an
                // X of circles.
                ballPositions.add(new PointF(mid.x - xSegOffset, mid.y - ySegOffset));
                ballPositions.add(new PointF(mid.x + xSegOffset, mid.y - ySegOffset));
                ballPositions.add(new PointF(mid.x - xSegOffset, mid.y + ySegOffset));
                ballPositions.add(new PointF(mid.x + xSegOffset, mid.y + ySegOffset));
            }
        } else {
            // Grid mode fills the view row by row at spacing k, starting one radius in from the
            // top-left corner.
            for (float y = circleRadius; y < v.getHeight(); y += k) {
                for (float x = circleRadius; x < v.getWidth(); x += k) {
                    ballPositions.add(new PointF(x, y));
                }
            }
        }

        // Frees the previous bitmap's pixels before it is replaced on a size change.
        if (trailBitmap != null) {
            trailBitmap.recycle();
        }

        trailBitmap =
                Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                        Bitmap.Config.ARGB_8888);
        // Starts the trail layer fully transparent so the circles drawn beneath it stay visible.
        trailBitmap.eraseColor(Color.TRANSPARENT);

        // Stored pointer positions refer to the old layout, so they are dropped to avoid a trail
        // line that jumps across the new bitmap.
        activePointers.clear();
        v.invalidate();
    }

    /**
     * Kept in a field so that the same instance is both posted and removed by removeCallbacks.
     */
    private final Runnable timeoutRunnable = this::onTimeout;

    /**
     * Fails the test only while it is active and the callback reports the screen visible, so a
     * timer that fires late cannot fail a released or hidden test.
     */
    private void onTimeout() {
        if (!active) {
            return;
        }
        ScreenCallback callback = getCallback();
        if (callback != null && callback.isVisible()) {
            setResult(eResult.Failed);
            callback.onTestComplete(this);
        }
    }

    private void cancelTimeout() {
        if (view != null) {
            view.removeCallbacks(timeoutRunnable);
        }
        // Clearing lastDownPoint ends the current hold; only a new ACTION_DOWN sets it again.
        lastDownPoint = null;
    }

    /**
     * Draws trail segments for every pointer in the event. A pointer with no stored position is
     * only recorded. A pointer closer than trailSegment to its stored point is skipped without
     * updating that point, so small moves add up until a full segment is drawn.
     */
    private void drawTrail(MotionEvent e) {
        final int count = e.getPointerCount();
        Canvas c;
        for(int i = 0; i < count; ++i) {
            final float x = e.getX(i), y = e.getY(i);
            final int id = e.getPointerId(i);
            PointF prev = activePointers.get(id);

            if (prev != null) {
                final float squareDist = MiscUtils.squaredDistance(prev, x, y);
                // Squared distances are compared, so no square root is taken. Example: a
                // trailSegment of 10 skips moves whose squared distance is below 100.
                if (trailSegment * trailSegment > squareDist) {
                    continue;
                } else {
                    c = new Canvas(trailBitmap);
                    c.drawLine(prev.x, prev.y, x, y, trailPaint);
                }
            }

            activePointers.put(id, new PointF(x, y));
        }
    }

    @Override
    public void drawContent(Canvas canvas) {
        // Nothing is drawn before start or after release; release also sets trailBitmap to null.
        if (!active) return;
        for (PointF pos: ballPositions) {
            canvas.drawCircle(pos.x, pos.y, circleRadius, ballFillPaint);
            canvas.drawCircle(pos.x, pos.y, circleRadius, ballStrokePaint);
        }

        // The bitmap is drawn after the circles, so trails appear on top of them.
        canvas.drawBitmap(trailBitmap, 0, 0,null);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // This is the only place the circles are built, so the view must report a size before
        // touches count.
        rebuildBalls();
    }

    @Override
    public boolean handleTouch(MotionEvent e) {
        // With no circles left (not yet built, or already passed), touches are not consumed.
        if (ballPositions.isEmpty()) return false;

        final int actionType = e.getActionMasked();
        int actionIndex;

        // This uses the first pointer's position (getX and getY with no index) against the
        // touch-down point.
        final boolean movedTooFar = MiscUtils.squaredDistance(lastDownPoint, e.getX(), e.getY()) > circleRadiusSquared;
        // The timeout is cancelled before the switch, so an ACTION_DOWN clears any previous hold
        // before it arms a new one below.
        if (actionType != MotionEvent.ACTION_MOVE || movedTooFar)
            cancelTimeout();

        switch (actionType) {
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                actionIndex = e.getActionIndex();

                final PointF prev = activePointers.remove(e.getPointerId(actionIndex));
                if (prev != null) {
                    final float x = e.getX(actionIndex), y = e.getY(actionIndex);

                    Canvas c = new Canvas(trailBitmap);
                    // A lift within sqrt(5) pixels of the last stored point leaves a dot, so a
                    // short tap still marks the trail.
                    if (MiscUtils.squaredDistance(prev, x, y) > 5) {
                        c.drawLine(prev.x, prev.y, x, y, trailPaint);
                    } else {
                        c.drawPoint(prev.x, prev.y, trailPaint);
                    }
                }
            }
            // Lift events are not consumed after the final segment is drawn.
            return false;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {

                final int pointerCount = e.getPointerCount();
                final int sqRadius = circleRadius * circleRadius;

                // Remove every ball touched by any pointer
                for (Iterator<PointF> i = ballPositions.iterator(); i.hasNext();) {
                    final PointF point = i.next();

                    // A circle is removed when any pointer lies strictly inside its radius; break
                    // stops testing further pointers against a circle already removed.
                    for(int pointer = 0; pointer < pointerCount; ++pointer) {
                        final float sqDist = MiscUtils.squaredDistance(point, e.getX(pointer), e.getY(pointer));

                        if (sqDist < sqRadius) {
                            i.remove();
                            break;
                        }
                    }
                }

                final ScreenCallback callback = getCallback();
                // All circles are gone, so the test passes and no trail is drawn for this event.
                if (ballPositions.isEmpty()) {
                    setResult(eResult.Passed);
                    callback.onTestComplete(this);
                } else {
                    // Any touch that leaves circles standing restarts the countdown, here set to
                    // 15 seconds.
                    callback.setCountdown(timeoutSeconds);
                    // Only the first finger down arms the three-second hold timer. Further fingers
                    // and moves do not re-arm it.
                    if (actionType == MotionEvent.ACTION_DOWN) {
                        lastDownPoint = new PointF(e.getX(), e.getY());
                        if (view != null) {
                            view.postDelayed(timeoutRunnable, 3000);
                        }
                    }

                    drawTrail(e);
                }
            }
            break;

            default: {
                return false;
            }
        }

        return true;
    }

    @Override
    public void release() {
        super.release();
        // The hold timer is removed before the screen is marked inactive; onTimeout also checks
        // active in case the timer still fires.
        cancelTimeout();
        active = false;
        activePointers.clear();
        if (trailBitmap != null) {
            trailBitmap.recycle();
            trailBitmap = null;
        }
    }

    @Override
    public void pause() {
        super.pause();
        cancelTimeout();
        // Dropping pointer positions on pause keeps a trail from joining points across the pause.
        activePointers.clear();
    }

    @Override
    public void resume() {
        super.resume();
        if (!active) return;
        // Re-enables the pass button only for a test that has started and not been released.
        getCallback().setPassEnabled(true);
    }

    @Override
    public boolean start() {
        ScreenCallback callback = getCallback();
        callback.prepare();
        callback.setPassEnabled(true);
        active = true;
        // The base start resets the button bar and redraws the touch view; the circles are not
        // rebuilt here.
        return super.start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_touch_digitizer;
    }

    @Override
    public int getAnimationRes() {
        return R.raw.ani_touchscreen;
    }

    @Override
    public int getHintRes() {
        return R.string.lbl_hint_touchscreen;
    }
}
