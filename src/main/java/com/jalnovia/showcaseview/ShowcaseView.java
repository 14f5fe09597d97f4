/*
 * dispatchDraw paints in this order: a dim layer with an even-odd hole at the target's centre, a
 * ring, and a title and text block placed away from the hole. After those come the OK button child
 * and, last, the gesture dot. The target's centre is recomputed on every draw from window
 * locations, so the hole follows the target if it moves. The text layouts are rebuilt only when
 * the width changes. The gesture animator lives only while the view is attached: attaching starts
 * it if a gesture is set, setGesture starts it if the view is already attached, and detaching
 * cancels and drops it.
 */
package com.jalnovia.showcaseview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * One tutorial step, laid over the whole window: the screen is dimmed except a circle around the
 * target view (none without a target), a title and a text are drawn next to the circle, and an OK
 * button closes the step. It takes every touch, so the screen under it cannot be used meanwhile.
 * A gesture, when set, is a dot that slides again and again from one point to another.
 * {@link ShowcaseViews} builds and chains these views.
 */
public class ShowcaseView extends FrameLayout {

    /** {@link ConfigOptions#shotType}: the step shows every time. */
    public static final int TYPE_NO_LIMIT = 0;
    /** {@link ConfigOptions#shotType}: the step shows once for its showcaseId, ever. */
    public static final int TYPE_ONE_SHOT = 1;

    /**
     * ShowcaseViews reads these options to decide whether to show and record a step. The view
     * itself never uses them.
     */
    public static class ConfigOptions {
        /** Identifies a one-shot step across screens and launches. */
        public int showcaseId;
        public int shotType = TYPE_NO_LIMIT;
    }

    private static final int DIM_COLOR = 0xB0000000;
    private static final float BASE_RADIUS_DP = 96f;
    private static final float MARGIN_DP = 24f;
    private static final float DOT_RADIUS_DP = 16f;
    private static final long GESTURE_DURATION = 1500;

    private final View mTarget;
    /**
     * The radius is in pixels: 96 dp × scale × density. For example, 96 × 1.5 × 2 gives 288 px.
     */
    private final float mRadius;
    /**
     * This margin, in pixels, insets the text block's sides and the OK button. A third of it is
     * the gap between the title and the text.
     */
    private final float mMargin;
    private final CharSequence mTitle;
    private final CharSequence mText;

    private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Path mDimPath = new Path();
    private final int[] mTargetLocation = new int[2];
    /**
     * Scratch arrays for getLocationInWindow, reused so that drawing allocates nothing.
     */
    private final int[] mOwnLocation = new int[2];
    private StaticLayout mTitleLayout;
    private StaticLayout mTextLayout;

    /**
     * Holds start x, start y, end x and end y. Null means there is no gesture and no dot.
     */
    private float[] mGesture;
    private boolean mGestureAbsolute;
    private ValueAnimator mGestureAnimator;
    /**
     * Runs from 0 to 1 in each cycle. dispatchDraw reads it to place and fade the dot.
     */
    private float mGestureFraction;

    /**
     * @param target the view to circle, or null for none
     * @param scale multiplies the circle's base radius (96 dp)
     */
    ShowcaseView(Context context, View target, float scale, CharSequence title, CharSequence text,
            View.OnClickListener onOk) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mTarget = target;
        mRadius = BASE_RADIUS_DP * scale * density;
        mMargin = MARGIN_DP * density;
        // Null texts become empty, so StaticLayout always gets a CharSequence.
        mTitle = title != null ? title : "";
        mText = text != null ? text : "";

        mDimPaint.setColor(DIM_COLOR);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(3 * density);
        mRingPaint.setColor(Color.WHITE);
        mDotPaint.setColor(0xCCFFFFFF);
        mTitlePaint.setColor(Color.WHITE);
        mTitlePaint.setTextSize(24 * density);
        mTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(16 * density);

        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(onOk);
        // Places the button in the bottom-right corner of the overlay, inset by the margin on
        // every side.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT);
        params.setMargins((int) mMargin, (int) mMargin, (int) mMargin, (int) mMargin);
        addView(ok, params);
    }

    /**
     * A dot moving from (startX, startY) to (endX, endY), in pixels of this view when absolute,
     * else relative to the centre of the target (of this view without a target).
     */
    void setGesture(float startX, float startY, float endX, float endY, boolean absolute) {
        mGesture = new float[] { startX, startY, endX, endY };
        mGestureAbsolute = absolute;
        // With no window token the view is not attached yet. onAttachedToWindow starts the
        // animation later, so this only starts it for a view already on screen.
        if (getWindowToken() != null) {
            startGesture();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startGesture();
    }

    @Override
    protected void onDetachedFromWindow() {
        // With its infinite repeat, the animator would otherwise keep invalidating a detached
        // view. Clearing the field lets a later re-attach start a fresh one.
        if (mGestureAnimator != null) {
            mGestureAnimator.cancel();
            mGestureAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    private void startGesture() {
        // The check on the animator stops setGesture and onAttachedToWindow from starting two
        // animators. A second setGesture while one runs keeps that animator, and the new points
        // are read on the next frame.
        if (mGesture == null || mGestureAnimator != null) {
            return;
        }
        mGestureAnimator = ValueAnimator.ofFloat(0f, 1f);
        mGestureAnimator.setDuration(GESTURE_DURATION);
        // Each cycle restarts at 0, so the dot jumps back to the start point every 1.5 s.
        mGestureAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mGestureAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mGestureFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mGestureAnimator.start();
    }

    /**
     * Returning true consumes every touch that reaches this view, including touches inside the
     * hole over the target.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the OK button stop here.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        // A hidden or not yet laid-out target is drawn as if there were none: no hole, no ring,
        // and the texts centred.
        boolean hasTarget = mTarget != null && mTarget.isShown() && mTarget.getWidth() > 0
                && mTarget.getHeight() > 0;
        if (hasTarget) {
            mTarget.getLocationInWindow(mTargetLocation);
            getLocationInWindow(mOwnLocation);
            // Subtracting this view's own window position converts to this view's coordinates.
            // Example: a target at (100, 400) of size 80×40, with the overlay at (0, 50), gives a
            // centre of (140, 370).
            cx = mTargetLocation[0] - mOwnLocation[0] + mTarget.getWidth() / 2f;
            cy = mTargetLocation[1] - mOwnLocation[1] + mTarget.getHeight() / 2f;
        }

        mDimPath.reset();
        // With even-odd fill, the circle inside the rectangle becomes a hole, so the target shows
        // undimmed.
        mDimPath.setFillType(Path.FillType.EVEN_ODD);
        mDimPath.addRect(0, 0, w, h, Path.Direction.CW);
        if (hasTarget) {
            mDimPath.addCircle(cx, cy, mRadius, Path.Direction.CW);
        }
        canvas.drawPath(mDimPath, mDimPaint);
        if (hasTarget) {
            canvas.drawCircle(cx, cy, mRadius, mRingPaint);
        }
        drawTexts(canvas, hasTarget, cy);

        // Children, that is the OK button, are drawn after the dim layer and texts so they stay on
        // top. The dot is drawn after the children, so it shows even over the button.
        super.dispatchDraw(canvas);

        if (mGesture != null) {
            float originX = mGestureAbsolute ? 0 : cx;
            float originY = mGestureAbsolute ? 0 : cy;
            // Linear interpolation. Example: start (0, 0), end (0, 200) and fraction 0.25 give (0,
            // 50) from the origin.
            float x = originX + mGesture[0] + (mGesture[2] - mGesture[0]) * mGestureFraction;
            float y = originY + mGesture[1] + (mGesture[3] - mGesture[1]) * mGestureFraction;
            // Fades in at the start and out at the end of each stroke.
            float alpha = Math.min(1f, Math.min(mGestureFraction, 1f - mGestureFraction) * 5f + 0.2f);
            // At fraction 0.1, alpha is min(1, 0.1 × 5 + 0.2) = 0.7. Between 0.16 and 0.84 it is
            // 1. At 0 and at 1 it is 0.2, so the dot never fully vanishes.
            mDotPaint.setAlpha((int) (0xCC * alpha));
            canvas.drawCircle(x, y, DOT_RADIUS_DP * getResources().getDisplayMetrics().density, mDotPaint);
        }
    }

    /**
     * Title and text go below the circle when it is in the upper half, above it otherwise, and in
     * the middle without a target.
     */
    private void drawTexts(Canvas canvas, boolean hasTarget, float cy) {
        // The text spans the view's width minus one margin on each side. A width of zero or less,
        // as before layout, draws no text.
        int width = (int) (getWidth() - 2 * mMargin);
        if (width <= 0) {
            return;
        }
        // Both layouts depend only on the width and on texts that never change, so they are built
        // together. Only the title layout is checked, and only width changes trigger a rebuild.
        if (mTitleLayout == null || mTitleLayout.getWidth() != width) {
            mTitleLayout = new StaticLayout(mTitle, mTitlePaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            mTextLayout = new StaticLayout(mText, mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        }
        float gap = mMargin / 3;
        float blockHeight = mTitleLayout.getHeight() + gap + mTextLayout.getHeight();
        float top;
        if (!hasTarget) {
            top = (getHeight() - blockHeight) / 2;
        } else if (cy < getHeight() / 2f) {
            // Example: a circle centre at 300, radius 192 and margin 48 put the block's top at
            // 540.
            top = cy + mRadius + mMargin;
        } else {
            top = cy - mRadius - mMargin - blockHeight;
        }
        // The clamp keeps the block within the margins. If the block is taller than the view minus
        // two margins, max wins: the top sits at the margin and the bottom runs off the view.
        top = Math.max(mMargin, Math.min(top, getHeight() - mMargin - blockHeight));

        canvas.save();
        canvas.translate(mMargin, top);
        mTitleLayout.draw(canvas);
        // This translate is relative to the earlier one, so the text starts one title height plus
        // the gap below the title.
        canvas.translate(0, mTitleLayout.getHeight() + gap);
        mTextLayout.draw(canvas);
        canvas.restore();
    }
}
