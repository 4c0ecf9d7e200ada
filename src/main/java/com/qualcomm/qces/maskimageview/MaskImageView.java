package com.qualcomm.qces.maskimageview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.qualcomm.qces.R;

/**
 * MaskImageView is an image mask drawer. It presents an image and allows the
 * user to draw a path over it. The resulting mask is limited to the boundaries
 * of the source image (plus an optional over-mask distance). In OUTLINE mode,
 * if the user releases their finger in a position that doesn't effectively
 * "close" the shape, the mask returns back to nothing. In SCRIBBLE mode, any
 * sufficiently long path is kept.
 * <p>
 * If you need to clear the mask, simply call the {@link #clearMask()}
 * function. This resets the current path if the user is currently in the
 * middle of drawing one and clears any generated mask path or mask.
 * </p>
 * <p>
 * A listener can be added with {@link #setOnMaskGeneratedListener(OnMaskGeneratedListener)}
 * to be notified when the user lifts their finger and a non-empty mask exists.
 * </p>
 * <p>
 * Once masking is complete, the outputs of the mask are available in a few
 * different formats. The most basic is using {@link #getMaskPath()} which
 * returns the mask represented as a vector shape.
 * </p>
 * <p>
 * If other forms are needed, {@link #getMask()}, {@link #getMaskedImage()},
 * and {@link #getMaskBoundingRect()} provide alternative formats which may
 * suit your needs.
 * </p>
 * <p>
 * For a vector outline use the {@link #getMaskPath()} method. It returns a Path
 * object which is mapped to the drawable such that its points range from (0, 0)
 * to the drawable's dimensions. Transforms are not retained in the resulting
 * path -- actual points are specified. The result is cached until the path changes
 * (generally signalled by the onMaskGenerated() callback being invoked).
 * </p>
 * <p>
 * For a bitmap representation, {@link #getMask()} returns an ARGB_8888 image where the
 * mask region is opaque white and everything outside it is transparent.
 * {@link #getMaskedImage()} returns the source image cut out by the mask.
 * If one needs to obtain the resulting mask from the result of {@link #getMaskedImage()},
 * just pull the Alpha component out of it.
 * </p>
 * <p>
 * {@link #getMask()} is cheaper than {@link #getMaskedImage()} since only the mask
 * is produced. Both bitmaps are drawable sized and retain layout. That is, pixels
 * which lay at (x, y) of the drawable will occupy the same position in the bitmap image.
 * </p>
 * <p>
 * If only the dimensions of the resulting mask are needed, {@link #getMaskBoundingRect()}
 * returns a rectangle representing the minimum bounding box of the mask.
 * </p>
 */
public class MaskImageView extends ImageView {
    public interface OnMaskGeneratedListener {
        /**
         * Called when the user releases their finger and a mask path has
         * been created. This is not called if the created mask path
         * was empty.
         */
        public void onMaskGenerated();
    }

    /**
     * The mode to put MaskImageView into where an outline of the desired mask
     * must be specified. If the user doesn't "close" the shape by getting to
     * within the specified snap distance, the pattern drawn is not saved and doesn't
     * result in the onMaskGenerated() callback being invoked when the finger
     * is up.
     */
    public static final int OUTLINE = 0;

    /**
     * The mode to put MaskImageView into where an arbitrary shape can
     * be drawn on the image.
     */
    public static final int SCRIBBLE = 1;

    /**
     * Multiplied by mMinMoveDelta, gives the minimum length a path must have
     * when the finger is lifted for it to be kept.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final int MIN_NUM_PATH_MOVE_DELTAS = 5;

    /**
     * The maximum number of pixels between the user's final finger position and the initial
     * position at which mPath was started for the path traced to be taken to indicate
     * that the user closed the outline.
     */
    private int mOutlineSnapDistance;

    /**
     * Determines whether the user is drawing an outline (OUTLINE) or is drawing
     * a free-drawing mask (SCRIBBLE).
     */
    private int mMode;

    /**
     * The minimum number of pixels which need to change between the current and last
     * point mLast, in either the x, or y axis, in order for a path segment to be recorded
     * at the current point.
     */
    private int mMinMoveDelta;

    /**
     * The stroke width, in pixels, used for drawing the path while the view is pressed.
     */
    private int mStrokeThickness;

    /**
     * The stroke width, in pixels, used for drawing the path while the view is not
     * pressed, and for rendering the mask bitmap.
     */
    private int mExpandedStrokeThickness;

    /**
     * The set of colors which the mask path is to be drawn as.
     */
    private ColorStateList mColors;

    /**
     * Allow the user to draw without stopping once they cross the boundaries of the image
     * by as many as specified pixels. It allows the user to trace around edges when the
     * pixels in the drawable at the edge don't match the logical area that the user would
     * otherwise intend to mask.
     */
    private int mOverMaskDistance;

    /**
     * If set to true, the area drawn is flooded once the user lifts their finger.
     */
    private boolean mFillOnMaskComplete;

    /**
     * Paint used to specify the mask drawing parameters.
     */
    private Paint mPaint;

    /**
     * The current path. In outline mode, if a closing path does not occur (the last point
     * of the generated path is within mOutlineSnapDistance of the beginning of the path),
     * the path is deleted after the user lifts their finger. A path shorter than
     * MIN_NUM_PATH_MOVE_DELTAS * mMinMoveDelta is deleted in either mode.
     */
    private Path mPath;

    /**
     * Cached copy of mPath mapped into drawable coordinates. Built by
     * {@link #getMaskPath()}; set to null when the path is reset.
     */
    private Path mMaskPath;

    /**
     * The last (x, y) position drawn by the user. Used to dampen the number of move events
     * generated to improve drawing performance.
     */
    private PointF mLast;

    /**
     * The start (x, y) position which determines whether the current outline in mPath can
     * be reasonably taken to represent an attempt by the user to finish the outline.
     */
    private PointF mStart;

    /**
     * The bitmap containing mask pixels exclusively, where the mask/drawn region are colored
     * white pixels while the rest are transparent. Only created by getMask() when needed
     * as an optimization, returned on subsequent calls when the mask path hasn't changed.
     * Set to null when the mask path is invalidated.
     */
    private Bitmap mMask;

    /**
     * A bitmap of the drawable cut out by the mask. Only created by getMaskedImage();
     * subsequent calls made when the mask hasn't changed return the previously
     * created bitmap. Set to null when the mask path is invalidated.
     */
    private Bitmap mMaskedImage;

    /**
     * A rectangle representing the bounding "box" in which a mask resides. Only created by
     * getMaskBoundingRect() when needed as an optimization, returned on subsequent calls when
     * mMask hasn't changed. Set to null when mMask is set null.
     */
    private RectF mMaskBoundingRect;

    /**
     * The width and height of the drawable, cached when requested by getDrawableDimensions()
     * because otherwise it would be created on demand on many calls.
     */
    private Rect mCachedDrawableDimensions;

    /**
     * The listener to fire when the finger is lifted and the resulting path is not empty.
     */
    private OnMaskGeneratedListener mOnMaskGeneratedListener;

    /**
     * The pointer ID of the touching finger. Its value is -1
     * (MotionEvent.INVALID_POINTER_ID) if currently no finger is touching.
     */
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * Standard constructor. Calls the three parameter version with
     * defStyle value of zero.
     */
    public MaskImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Standard constructor. Falls back to MaskImageViewDefaultStyle for attributes
     * not otherwise specified.
     */
    public MaskImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // attribute indices within R.styleable.MaskImageView
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaskImageView, defStyle, R.style.MaskImageViewDefaultStyle);
        // The default of 0 for the move delta means every move is recorded and no path is ever
        // discarded as too short, since its length cannot be below 0.
        mMode = a.getInt(R.styleable.MaskImageView_mode, OUTLINE);
        mMinMoveDelta = a.getDimensionPixelSize(R.styleable.MaskImageView_minMoveDelta, 0);
        mOutlineSnapDistance = a.getDimensionPixelSize(R.styleable.MaskImageView_snapClosedDistance, 0);
        mStrokeThickness = a.getDimensionPixelSize(R.styleable.MaskImageView_strokeWidth, 0);
        mExpandedStrokeThickness = a.getDimensionPixelSize(R.styleable.MaskImageView_expandedStrokeWidth, 0);
        mColors = a.getColorStateList(R.styleable.MaskImageView_android_gestureColor);
        mOverMaskDistance = a.getDimensionPixelSize(R.styleable.MaskImageView_overMaskDistance, 0);
        mFillOnMaskComplete = a.getBoolean(R.styleable.MaskImageView_fillOnMaskComplete, false);
        a.recycle();

        // Needed so the isClickable() checks in onTouchEvent pass and setPressed toggles the
        // stroke width.
        setClickable(true);

        mPaint = new Paint();
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);

        mPath = new Path();
        mPath.setFillType(Path.FillType.WINDING);
    }

    /**
     * Standard constructor. Calls {@link com.qualcomm.qces.maskimageview.MaskImageView#MaskImageView(android.content.Context, android.util.AttributeSet, int)}
     * with no attributes and a defStyle of 0.
     */
    public MaskImageView(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        mPaint.setColor(mColors.getColorForState(getDrawableState(), 0));
        // Pressed shows the thin stroke; any other state, including after lifting, uses the
        // expanded width. setPressed in onTouchEvent is what triggers the switch.
        mPaint.setStrokeWidth(StateSet.stateSetMatches(PRESSED_ENABLED_STATE_SET, getDrawableState()) ?
                mStrokeThickness :
                mExpandedStrokeThickness);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mCachedDrawableDimensions = null;
        // Any layout pass discards the drawn mask, even when nothing changed, because mPath is
        // held in view coordinates and would no longer line up with a new image matrix.
        resetPathAndMaskState();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                PointF npt = new PointF(ev.getX(0), ev.getY(0));
                // Bounds include the over-mask margin. A touch that starts outside is still
                // consumed but tracks nothing, so move and up events are ignored and any previous
                // mask stays.
                if (inMaskBounds(npt)) {
                    mActivePointerId = ev.getPointerId(0);
                    onTouchStart(npt);
                    if (isClickable()) {
                        setPressed(true);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (mActivePointerId != MotionEvent.INVALID_POINTER_ID) {
                    int pindex = ev.findPointerIndex(mActivePointerId);
                    PointF npt = new PointF(ev.getX(pindex), ev.getY(pindex));
                    // Clamping keeps every recorded point inside the maskable rectangle, so the
                    // path can slide along an edge instead of stopping.
                    clipToMaskBounds(npt);
                    onTouchMove(npt);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Only lifting the tracked finger ends the gesture, using that finger's last
                // position; lifting any other finger is ignored. With no tracked finger the
                // fall-through does nothing.
                if (mActivePointerId == MotionEvent.INVALID_POINTER_ID || mActivePointerId == ev.getPointerId(ev.getActionIndex())) {
                    // The tracked finger was lifted; handle it like ACTION_UP.
                } else {
                    break;
                }

                // fall through, otherwise
            }
            case MotionEvent.ACTION_UP:
                if (mActivePointerId != MotionEvent.INVALID_POINTER_ID) {
                    int pindex = ev.findPointerIndex(mActivePointerId);
                    PointF npt = new PointF(ev.getX(pindex), ev.getY(pindex));
                    clipToMaskBounds(npt);
                    // The pointer is cleared before onTouchEnd so the invalidate inside it redraws
                    // with allowFillContours true and the listener sees the gesture as finished.
                    mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                    onTouchEnd(npt);
                    if (isClickable()) {
                        setPressed(false);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mActivePointerId != MotionEvent.INVALID_POINTER_ID) {
                    mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                    onTouchCancel();
                    if (isClickable()) {
                        setPressed(false);
                    }
                }
                break;
            // Extra fingers never start a second path while one is being drawn.
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Filling is held back while a finger is tracked, so the user sees the plain stroke while
        // drawing and the flooded shape only after lifting.
        boolean allowFillContours = mFillOnMaskComplete &&
                mActivePointerId == MotionEvent.INVALID_POINTER_ID;
        renderPathToCanvas(canvas, mPaint, mPath, allowFillContours);
    }

    /**
     * Invoked when the user first touches the screen with a point which is
     * within the maskable area of the ImageView's drawable.
     * @param start The point at which the user first (re)touched the screen.
     */
    protected void onTouchStart(PointF start) {
        resetPathAndMaskState();
        mPath.moveTo(start.x, start.y);
        // mLast and mStart share one PointF; this is sound because points are never changed after
        // being stored.
        mLast = start;
        mStart = start;
        invalidate();
    }

    /**
     * Invoked when the user moves their finger about an ImageView. A path
     * segment is only added if the distance moved since the last recorded point
     * is at least mMinMoveDelta in either the x or y direction.
     * @param dest The point to which the user moved (where they are holding their finger).
     */
    protected void onTouchMove(PointF dest) {
        // The distance is measured from the last recorded point, not the previous event, so slow
        // movement accumulates until it crosses the threshold. Example with a delta of 4: a move
        // of (3, 3) is skipped, (4, 0) is recorded.
        if (Math.abs(dest.x - mLast.x) >= mMinMoveDelta || Math.abs(dest.y - mLast.y) >= mMinMoveDelta) {
            mPath.lineTo(dest.x, dest.y);
            mLast = dest;
            invalidate();
        }
    }

    /**
     * Invoked when the user removes contact with the screen, indicating a complete
     * outline or drawing of the mask. Too short paths are discarded; in OUTLINE mode
     * the path is closed if dest lies within mOutlineSnapDistance of the start point,
     * and discarded otherwise.
     * @param dest The final point at which the user's finger was on the screen.
     */
    protected void onTouchEnd(PointF dest) {
        PathMeasure pm = new PathMeasure(mPath, false);

        // The path holds a single contour, so the measure covers the whole stroke. Example: a
        // delta of 4 px requires at least 20 px of length.
        if (pm.getLength() < MIN_NUM_PATH_MOVE_DELTAS * mMinMoveDelta) {
            resetPathAndMaskState();
        } else if (mMode == OUTLINE) {
            // Uses the straight-line distance, inclusive of the limit. Example: snap 30, start
            // (100, 100), end (118, 124) gives exactly 30, so the shape closes.
            if (Math.sqrt(Math.pow(dest.x - mStart.x, 2) + Math.pow(dest.y - mStart.y, 2)) <= mOutlineSnapDistance) {
                // Adds a segment to the lift point, then close() draws a straight line back to the
                // start. In SCRIBBLE mode the path is kept open as drawn.
                mPath.lineTo(dest.x, dest.y);
                mPath.close();
            } else {
                resetPathAndMaskState();
            }
        }

        /* clear touch trackers */
        mLast = null;
        mStart = null;

        invalidate();
        // A discarded path has been rewound and is empty here, so the listener fires only for a
        // kept mask.
        if (!mPath.isEmpty() && mOnMaskGeneratedListener != null) {
            mOnMaskGeneratedListener.onMaskGenerated();
        }
    }

    /**
     * Invoked when the gesture is cancelled. When this function is called,
     * half-created path / mask state is removed.
     */
    protected void onTouchCancel() {
        resetPathAndMaskState();
        mLast = null;
        mStart = null;
        invalidate();
    }

    /**
     * Computes where in this view the drawable is displayed after taking into account
     * the image matrix and padding, expanded by the distance which a user is allowed
     * to move their finger past the image.
     * @return The rectangular region, in view coordinates, in which masking is allowed.
     */
    private RectF getMaskableAreaBounds() {
        RectF rect = new RectF(getDrawableDimensions());
        Matrix imageMatrix = getImageMatrix();
        if (imageMatrix != null) {
            // Maps the drawable's rectangle to where it is shown inside the padded content area,
            // taking scale and crop into account.
            imageMatrix.mapRect(rect); // handle scaling, cropping
        }
        rect.offset(getPaddingLeft(), getPaddingTop()); // handle padding
        // A negative inset grows the rectangle. Example: over-mask 10 turns 0..200 into -10..210
        // on each axis.
        rect.inset(-mOverMaskDistance, -mOverMaskDistance); // allow a bit past the borders
        return rect;
    }

    /**
     * Tests whether a specified point relative to this ImageView lays within
     * the bounds of the mask for the drawable.
     * @param in A point which should be relative to the upper left corner of
     *           this view.
     * @return True if the point lays inside the boundaries of the mask for
     * the drawable.
     */
    private boolean inMaskBounds(PointF in) {
        // RectF.contains excludes the right and bottom edges, while clipToMaskBounds allows them,
        // so a touch exactly on those edges cannot start a path but a move can reach them.
        return getMaskableAreaBounds().contains(in.x, in.y);
    }

    /**
     * Clamps the point specified by pt, in place, to the maskable boundaries.
     * @param pt The point to clamp.
     */
    private void clipToMaskBounds(PointF pt) {
        RectF maskBounds = getMaskableAreaBounds();
        if (pt.x < maskBounds.left) {
            pt.x = maskBounds.left;
        } else if (pt.x > maskBounds.right) {
            pt.x = maskBounds.right;
        }
        if (pt.y < maskBounds.top) {
            pt.y = maskBounds.top;
        } else if (pt.y > maskBounds.bottom) {
            pt.y = maskBounds.bottom;
        }
    }

    /**
     * Renders path to canvas using the specified paint. Without findContours the path
     * is stroked. With findContours the stroked path is rendered to a temporary bitmap
     * bounded to the path, its outline is traced and the enclosed region is filled.
     * The paint's style is changed by this method.
     * @param canvas The surface to draw path to. Must not be null.
     * @param paint The Paint used to specify the morphology of the drawn path. Must not be null.
     * @param path The path to draw. Nothing is drawn if null or empty.
     * @param findContours Whether to fill the region outlined by the stroked path.
     */
    private static void renderPathToCanvas(Canvas canvas, Paint paint, Path path, boolean findContours) {
        if (canvas == null) {
            throw new IllegalArgumentException("canvas must be specified");
        }

        if (paint == null) {
            throw new IllegalArgumentException("paint must be specified");
        }

        if (path != null && !path.isEmpty()) {
            // The style is set on every call because the fill branch leaves the paint in FILL, and
            // the same paint is reused by the next onDraw.
            paint.setStyle(Paint.Style.STROKE);
            if (findContours) {
                RectF boundsF = new RectF();
                path.computeBounds(boundsF, true);
                // A path whose bounds have zero width or height, such as a single straight
                // horizontal or vertical stroke, is empty here, so nothing at all is drawn in fill
                // mode for it.
                if (!boundsF.isEmpty()) {
                    float pathWidth2 = paint.getStrokeWidth() / 2.0f;
                    // Half the stroke width on each side keeps round caps and joins inside the
                    // layer. Example: bounds 10.2..50.7 with stroke 8 become 6.2..54.7, rounded
                    // out to 6..55, a width of 49.
                    boundsF.inset(-pathWidth2, -pathWidth2); // expand bounds to include the stroke width
                    Rect bounds = new Rect();
                    boundsF.roundOut(bounds);

                    Bitmap shapeLayer = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888); // needed to "scan" shape pixels
                    Canvas shapeCanvas = new Canvas(shapeLayer);
                    shapeCanvas.save();
                    // Shifts drawing so the path's top-left bound lands at (0, 0) of the layer;
                    // the outline comes back in layer coordinates and is shifted back by the
                    // matching translate below.
                    shapeCanvas.translate(-bounds.left, -bounds.top);
                    shapeCanvas.drawPath(path, paint);
                    shapeCanvas.restore();

                    Path outline = generateOutlinePath(shapeLayer, paint.getColor());
                    outline.setFillType(Path.FillType.WINDING);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.save();
                    canvas.translate(bounds.left, bounds.top);
                    canvas.drawPath(outline, paint);
                    canvas.restore();
                    shapeLayer.recycle();
                }
            } else {
                canvas.drawPath(path, paint);
            }
        }
    }

    /**
     * Returns a path which traces around the shape described by pixels
     * equalling shapeColor, starting from the first such pixel in row-major
     * order. When used inside {@link com.qualcomm.qces.maskimageview.MaskImageView},
     * this effectively finds the contours of a shape drawn by the user.
     * @param shapeLayer The bitmap containing the shape.
     * @param shapeColor The color of the shape's pixels.
     * @return A vector outline of the shape.
     */
    private static Path generateOutlinePath(Bitmap shapeLayer, int shapeColor) {
        final int[][] MOVE_DIR = { // ordered counter-clockwise
                { 0, -1 }, // up
                { -1, 0 }, // left
                { 0, 1 }, // down
                { 1, 0 }, // right
        };

        int w = shapeLayer.getWidth();
        int h = shapeLayer.getHeight();
        int[] pixels = new int[w * h];
        shapeLayer.getPixels(pixels, 0, w, 0, 0, w, h); // faster than shapeLayer.getPixel(x,y)

        // The first match in row-major order is the top-most, left-most shape pixel, so nothing
        // above it or to its left on its row belongs to the shape. Only the 4-connected region
        // holding this pixel is traced; separate blobs are left out of the outline.
        int x = -1, y = -1;
        for (int i = 0; i < pixels.length; i++) {
            // Only pixels whose ARGB value equals shapeColor exactly count as shape, so the layer
            // must be drawn with that exact color.
            if (pixels[i] == shapeColor) {
                x = i % w;
                y = i / w;
                break;
            }
        }
        if (x == -1) {
            throw new RuntimeException("No pixel equalling shapeColor found on the perimeter of bounds");
        }

        Path path = new Path();
        path.moveTo(x, y);
        // Heading 3 makes the first test "left", which the row-major scan has already shown to be
        // background, so the trace effectively begins by looking down and then right.
        int facing = 3; // initial heading
        int initialX = x, initialY = y;

        /* Travel around the shape, moving to the first neighbouring pixel which has shapeColor,
         * checking directions relative to the current heading. Stops when back at the start point
         * or when no neighbouring pixel has shapeColor. */
        do {
            for (int i = 0; i < MOVE_DIR.length; i++) {
                // Picks the direction to test from the current heading by rotating the
                // counter-clockwise list. With facing 3 the order is left (1), down (2), right
                // (3), up (0); with facing 0 it is up, left, down, right. The index never goes
                // negative because facing stays in 0..3.
                int ati = (MOVE_DIR.length - facing + i) % MOVE_DIR.length; // direction to check, relative to heading
                int x2 = x + MOVE_DIR[ati][0], y2 = y + MOVE_DIR[ati][1];
                // Cells outside the layer count as background, so a shape touching the bitmap edge
                // is traced along that edge and row-major indexing never wraps to the next row.
                if (x2 >= 0 && x2 < w && y2 >= 0 && y2 < h && pixels[y2 * w + x2] == shapeColor) { // bounds check and color check
                    // Sets the heading from which slot i matched, so the next search starts
                    // relative to the last move. Example: facing 3 and a match on the second try
                    // (i = 1, down) gives (3 + 4 - 1 + 1) % 4 = 3, so the next step again tests
                    // left first.
                    facing = (facing + MOVE_DIR.length - i + 1) % MOVE_DIR.length; // turn to the new heading
                    x = x2;
                    y = y2;
                    path.lineTo(x, y);
                    break;
                }
            }
        } while (x != initialX || y != initialY);
        path.close();
        return path;
    }

    /**
     * Retrieves the dimensions of the drawable. First given preference is the intrinsic
     * width and height of the drawable. Should the intrinsic width or height be <=0, the
     * drawable's bounds are used instead.
     *
     * The result is cached and the cache is cleared in onLayout().
     *
     * A drawable must be set on this view.
     * @return A Rect at (0, 0) with the width and height of this ImageView's drawable.
     */
    private Rect getDrawableDimensions() {
        if (mCachedDrawableDimensions == null) {
            mCachedDrawableDimensions = new Rect();
            Drawable d = getDrawable();
            // Intrinsic sizes are -1 for drawables without one; the fallback takes the bounds'
            // right and bottom, not their width and height.
            mCachedDrawableDimensions.right = d.getIntrinsicWidth();
            mCachedDrawableDimensions.bottom = d.getIntrinsicHeight();
            if (mCachedDrawableDimensions.right <= 0 || mCachedDrawableDimensions.bottom <= 0) {
                Rect bounds = d.getBounds();
                mCachedDrawableDimensions.right = bounds.right;
                mCachedDrawableDimensions.bottom = bounds.bottom;
            }
        }
        return mCachedDrawableDimensions;
    }

    /**
     * Flushes the path drawn by the user and any derived state cached by
     * getMaskPath(), getMask(), getMaskedImage() and getMaskBoundingRect().
     */
    private void resetPathAndMaskState() {
        // Every cached output is derived from mPath, so all of them are dropped together with it.
        mPath.rewind();
        mMaskPath = null;
        mMask = null;
        mMaskedImage = null;
        mMaskBoundingRect = null;
    }

    /**
     * Sets the listener to be notified when the user removes their finger from the
     * image and a non-empty mask path has been drawn.
     * @param l A listener which is notified whenever a mask was generated.
     */
    public void setOnMaskGeneratedListener(OnMaskGeneratedListener l) {
        mOnMaskGeneratedListener = l;
    }

    /**
     * Fetches the inverse of the matrix transformation returned by getImageMatrix(). If
     * getImageMatrix() returns non-null, that matrix is inverted; otherwise, the
     * identity matrix is returned.
     *
     * This is used by {@link #getMaskPath()} and {@link #getMask()} to map view
     * coordinates back to drawable coordinates.
     * @return The inverse of getImageMatrix(), or the identity matrix if getImageMatrix()
     *         returns null.
     */
    private Matrix getPathTransformMatrix() {
        Matrix invImgMx = new Matrix();
        Matrix imgMx = getImageMatrix();
        if (imgMx != null) {
            // If the matrix cannot be inverted, invert leaves invImgMx untouched, so the identity
            // is returned.
            imgMx.invert(invImgMx); // view -> drawable
        }
        return invImgMx;
    }

    /**
     * Returns a transformed copy of the path representing the user's generated mask,
     * or an empty path if there is no mask. The path is in drawable coordinates,
     * independent of ImageView transformations such as scaling and position.
     *
     * The value returned by this method is cached until the path is next reset.
     *
     * @return A copy of the user-generated mask.
     */
    public Path getMaskPath() {
        if (mMaskPath == null) {
            // The same cached instance is returned until the path is reset, so changes a caller
            // makes to it remain in the cache.
            mMaskPath = new Path(mPath);
            // Padding is removed before the inverse matrix because the image matrix applies inside
            // the padding. Example: padding 16 and scale 2 map view point (116, 116) to (100,
            // 100), then to (50, 50).
            mMaskPath.offset(-getPaddingLeft(), -getPaddingTop());
            mMaskPath.transform(getPathTransformMatrix());
        }
        return mMaskPath;
    }

    /**
     * Fetches a drawable sized bitmap wherein the mask is represented by
     * opaque white pixels (0xffffffff), and everything outside of it
     * is transparent. The mask is rendered from the mask path using the
     * expanded stroke thickness, filled, and cached for future use.
     *
     * @return An ARGB bitmap where pixels of the mask are full white,
     * and transparent otherwise.
     */
    public Bitmap getMask() {
        if (mMask == null) {
            Path p = getMaskPath();
            // A copy keeps the round cap and join without changing the view's own paint color,
            // width or style.
            Paint paint = new Paint(mPaint);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(mExpandedStrokeThickness);
            // Converts the stroke width into drawable pixels. Example: expanded 12 px on an image
            // shown at scale 2 becomes 6.
            paint.setStrokeWidth(getPathTransformMatrix().mapRadius(paint.getStrokeWidth()));
            Rect rect = getDrawableDimensions();
            mMask = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            // The mask is always filled, whatever mFillOnMaskComplete says; white is both the
            // paint and the shape color being traced. An empty mask path leaves the bitmap fully
            // transparent.
            renderPathToCanvas(new Canvas(mMask), paint, p, true);
        }
        return mMask;
    }

    /**
     * Computes (its computation cached for use by future calls until the mask
     * changes) an ARGB_8888 bitmap the size of the drawable representing
     * the image masked by {@link #getMask()}.
     * The returned bitmap is fully transparent where not covered by the mask,
     * and matches the color of the drawable elsewhere.
     * @return The drawable cut out by the mask.
     */
    public Bitmap getMaskedImage() {
        if (mMaskedImage == null) {
            Canvas can = new Canvas();
            Rect bounds = getDrawableDimensions();
            Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            can.setBitmap(bitmap);
            getDrawable().draw(can);

            mMaskedImage = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            can.setBitmap(mMaskedImage);
            // The mask must be drawn first as the destination. SRC_IN then keeps image pixels only
            // where the mask has alpha, with alpha equal to the image's times the mask's.
            can.drawBitmap(getMask(), 0, 0, null);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            can.drawBitmap(bitmap, 0, 0, p);
            bitmap.recycle();
        }
        return mMaskedImage;
    }

    /**
     * Fetches the smallest rectangle bounding the non-transparent pixels of
     * {@link #getMask()}.
     * @return A rectangle which bounds the mask with respect to the underlying
     * drawable. (0, 0) represents the upper left corner of the drawable. If no
     * mask is defined, an empty rectangle is returned.
     */
    public RectF getMaskBoundingRect() {
        if (mMaskBoundingRect == null) {
            Bitmap bmp = getMask();
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            // Starts inverted (left w, top h, right -1, bottom -1) so that the first opaque pixel
            // found sets every edge.
            mMaskBoundingRect = new RectF(w, h, -1, -1);
            int[] pixels = new int[w];
            for (int y = 0; y < h; y++) {
                bmp.getPixels(pixels, 0, w, 0, y, w, 1);

                // identify the first opaque pixel and last opaque pixel
                int l, r;
                // Color.TRANSPARENT is 0, so any non-zero pixel counts as part of the mask.
                for (l = 0; l < w && pixels[l] == Color.TRANSPARENT; l++) ;
                // Stopping at l means an all-transparent row ends with r = w - 1 < l = w, which
                // the checks below skip.
                for (r = w - 1; r >= l && pixels[r] == Color.TRANSPARENT; r--) ;

                // update the bounding box
                if (l < mMaskBoundingRect.left) {
                    mMaskBoundingRect.left = l;
                }
                if (r >= l && r > mMaskBoundingRect.right) {
                    mMaskBoundingRect.right = r;
                }
                if (l < w) {
                    if (y < mMaskBoundingRect.top) {
                        mMaskBoundingRect.top = y;
                    }
                    if (y > mMaskBoundingRect.bottom) {
                        mMaskBoundingRect.bottom = y;
                    }
                }
            }
            // Converts the last opaque index into an exclusive edge. Example: opaque columns 3..7
            // give left 3 and right 8, a width of 5.
            mMaskBoundingRect.right += 1;
            mMaskBoundingRect.bottom += 1;
            // left is still w only when no opaque pixel was found; setEmpty then gives (0, 0, 0,
            // 0).
            if (mMaskBoundingRect.left == w) {
                mMaskBoundingRect.setEmpty();
            }
        }
        return mMaskBoundingRect;
    }

    /**
     * Clears the mask drawn by the user and cached mask state such as getMaskPath()
     * and getMask(). If a drawing was being drawn at the time this was called, it is lost.
     * The view is not invalidated by this call.
     */
    public void clearMask() {
        resetPathAndMaskState();
    }
}
