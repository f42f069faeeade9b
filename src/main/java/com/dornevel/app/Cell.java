/*
 * Holds one day of the month grid: its number, the pixel rectangle it fills and whether it is
 * today. It paints the number centred in that rectangle and rings today's number with a circle.
 */
package com.dornevel.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

// 日历中的一天
public class Cell {
	public Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mDay;
	private Rect mBound;
	private boolean mToday;

	public Cell(int day, Rect bound, int color, boolean today) {
		mDay = day;
		mBound = bound;
		mToday = today;
		mPaint.setColor(color);
		// The text size is taken from the rectangle once, here, so a changed rectangle needs a new
		// Cell.
		mPaint.setTextSize(bound.height() * 0.4f);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public int getDayOfMonth() {
		return mDay;
	}

	public Rect getBound() {
		return mBound;
	}

	public void draw(Canvas canvas) {
		float x = mBound.exactCenterX(), y = mBound.exactCenterY();
		if (mToday) {
			// STROKE is used only for the circle and is reset to FILL, so the number is drawn
			// solid.
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(x, y, mBound.height() * 0.4f, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
		}
		// Moving the baseline by half of ascent plus descent centres the glyphs vertically. Ascent
		// is negative, so ascent -30 and descent 8 put the baseline 11 px below the centre.
		canvas.drawText(String.valueOf(mDay), x, y - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
	}
}
