/*
 * Runs the normal ImageView drawing into a private bitmap the size of the view. It then paints
 * that bitmap through a BitmapShader as a circle and strokes a ring on the same circle. The
 * bitmap, its canvas and the shader are made together and kept until the view's size changes. On
 * every draw the bitmap is cleared and redrawn first, so image changes always show.
 */
package com.cybenex.prace.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image cut to a circle, with a border around it. Any drawable works
 * (Picasso sets its own): the image is drawn as usual into an off-screen bitmap, which is then
 * painted as a circle.
 */
public class RoundedImageView extends ImageView {

	private static final float BORDER_WIDTH_DP = 2f;

	private final Paint mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap mCache;
	private Canvas mCacheCanvas;

	public RoundedImageView(Context context) {
		this(context, null);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		// The 2 dp ring width is turned into pixels once, here. For example, it becomes 4 px at
		// density 2.
		mBorderPaint.setStrokeWidth(BORDER_WIDTH_DP * context.getResources().getDisplayMetrics().density);
		mBorderPaint.setColor(Color.WHITE);
	}

	/**
	 * Colour of the ring drawn around the image (ARGB, not a resource id).
	 */
	public void setBorderColor(int color) {
		mBorderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0) {
			return;
		}
		// The canvas and shader must be replaced together with the bitmap. Otherwise the shader
		// would keep painting the old bitmap at the old size.
		if (mCache == null || mCache.getWidth() != w || mCache.getHeight() != h) {
			mCache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mCacheCanvas = new Canvas(mCache);
			mImagePaint.setShader(new BitmapShader(mCache, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		}
		// Clearing is needed because the drawable may not cover the whole view. Without it, the
		// previous frame would show through transparent parts.
		mCache.eraseColor(Color.TRANSPARENT);
		// The ImageView draws with its usual scale type, matrix and padding. Because the bitmap is
		// view-sized and the shader is not transformed, the circle picks up the pixels at the same
		// place on screen.
		super.onDraw(mCacheCanvas);

		// The circle fits inside the padding; the border is centred on its edge.
		float border = mBorderPaint.getStrokeWidth();
		float cx = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
		// Half the stroke width is taken off so the ring stays inside the padded area. Example: a
		// 100 px inner width with a 4 px ring gives radius 48, and the ring reaches out to 50.
		float radius = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 2f - border / 2f;
		if (radius <= 0) {
			return;
		}
		canvas.drawCircle(cx, cy, radius, mImagePaint);
		canvas.drawCircle(cx, cy, radius, mBorderPaint);
	}
}
