/*
 * Paints one filled circle centred in the padded area, with a diameter equal to the area's shorter
 * side. setPresence picks the colour and stores it in the single Paint, so invalidate alone is
 * enough to show a change. Until setPresence is called, the circle is grey.
 */
package com.cybenex.prace.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cybenex.rtcclient.Presence;

/**
 * A filled circle whose colour tells a contact's presence: green available, orange away, red
 * busy, grey offline (also for null).
 */
public class PresenceCircle extends View {

	private static final int COLOR_AVAILABLE = 0xFF4CAF50;
	private static final int COLOR_AWAY = 0xFFFF9800;
	private static final int COLOR_BUSY = 0xFFE53935;
	private static final int COLOR_OFFLINE = 0xFF9E9E9E;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PresenceCircle(Context context) {
		this(context, null);
	}

	public PresenceCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(COLOR_OFFLINE);
	}

	public void setPresence(Presence presence) {
		// Null is mapped to OFFLINE before the switch, because switching on a null enum throws
		// NullPointerException.
		switch ((presence != null) ? presence : Presence.OFFLINE) {
		case AVAILABLE:
			mPaint.setColor(COLOR_AVAILABLE);
			break;
		case AWAY:
			mPaint.setColor(COLOR_AWAY);
			break;
		case BUSY:
			mPaint.setColor(COLOR_BUSY);
			break;
		default:
			mPaint.setColor(COLOR_OFFLINE);
			break;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Example: an area of 40×30 inside the padding gives radius 15, centred at (left padding +
		// 20, top padding + 15). An area of zero or negative size draws nothing.
		float radius = Math.min(w, h) / 2f;
		if (radius > 0) {
			canvas.drawCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, radius, mPaint);
		}
	}
}
