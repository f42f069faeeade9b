/*
 * Draws one month as a grid seven columns wide: a header row of weekday names, then six rows of
 * day cells filled from a MonthDisplayHelper. initCells rebuilds every Cell whenever the month or
 * the view size changes, because each Cell stores its own pixel rectangle, colour and text size;
 * onDraw only paints them. previousMonth and nextMonth move the helper, rebuild and redraw.
 * Lifting a finger reports the cell under it to the registered listener.
 */
package com.dornevel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

// 月历：星期一行，下面6x7天，上月的天灰色，下月的浅灰，今天红色画圈
public class CalendarView extends View {

	public interface OnCellTouchListener {
		void onTouch(Cell cell);
	}

	/**
	 * Painted in onDraw after the weekday header and before the cells, so it lies under the day
	 * numbers; where it appears depends on the bounds a caller gives it.
	 */
	public Drawable mDecoraClick = new ColorDrawable(0x4033B5E5);
	private OnCellTouchListener mListener;
	private MonthDisplayHelper mHelper;
	/**
	 * Indexed [row][column] the same way as the helper's (row, column). Six weeks are enough to
	 * hold any month.
	 */
	private Cell[][] mCells = new Cell[6][7];
	private Paint mWeekPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Calendar mToday = Calendar.getInstance();

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Starts on the month that holds the current date; the month is zero-based, as in
		// Calendar.
		mHelper = new MonthDisplayHelper(mToday.get(Calendar.YEAR), mToday.get(Calendar.MONTH));
		mWeekPaint.setTextAlign(Paint.Align.CENTER);
		// The view has no size yet, so these cells get zero-sized rectangles; onSizeChanged builds
		// them again with real bounds.
		initCells();
	}

	private void initCells() {
		int w = getWidth(), h = getHeight();
		for (int r = 0; r < 6; r++) {
			for (int c = 0; c < 7; c++) {
				boolean cur = mHelper.isWithinCurrentMonth(r, c);
				int day = mHelper.getDayAt(r, c);
				// The shown month and year must match too, since the same day number appears in
				// every month.
				boolean today = cur && day == mToday.get(Calendar.DAY_OF_MONTH)
						&& getMonth() == mToday.get(Calendar.MONTH) && getYear() == mToday.get(Calendar.YEAR);
				// Cells outside the month in rows 0-2 can only be days of the previous month
				// (gray), and those in rows 3-5 days of the next month (light gray).
				int color = today ? Color.RED : cur ? Color.BLACK : r < 3 ? Color.GRAY : Color.LTGRAY;
				// The height is cut into seven rows and the first holds the weekday names, so grid
				// row r spans h/7 rows r+1 to r+2. For example, w = h = 700 gives cell (0,0) the
				// rectangle 0,100,100,200.
				mCells[r][c] = new Cell(day, new Rect(c * w / 7, (r + 1) * h / 7, (c + 1) * w / 7, (r + 2) * h / 7), color, today);
			}
		}
	}

	public void setOnCellTouchListener(OnCellTouchListener listener) {
		mListener = listener;
	}

	public void previousMonth() {
		mHelper.previousMonth();
		initCells();
		// Asks for onDraw to run again with the rebuilt cells.
		invalidate();
	}

	public void nextMonth() {
		mHelper.nextMonth();
		initCells();
		invalidate();
	}

	public int getYear() {
		return mHelper.getYear();
	}

	public int getMonth() {
		return mHelper.getMonth();
	}

	/**
	 * Returns the first day of the shown month; the time of day stays at the moment of the call.
	 */
	public Calendar getDate() {
		Calendar cal = Calendar.getInstance();
		cal.set(getYear(), getMonth(), 1);
		return cal;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Prefers a width of 320 dp and a height of 7/8 of the width, each limited by the parent's
		// spec through resolveSize. For example, density 2 gives 640 by 560 px when unconstrained.
		int w = resolveSize((int) (320 * getResources().getDisplayMetrics().density), widthMeasureSpec);
		setMeasuredDimension(w, resolveSize(w * 7 / 8, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		initCells();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cw = getWidth() / 7f, ch = getHeight() / 7f;
		// Weekday text is 40% of a row, the same share Cell uses for day numbers.
		mWeekPaint.setTextSize(ch * 0.4f);
		for (int c = 0; c < 7; c++) {
			// One character per column, Sunday first, matching the helper's default week start. A
			// baseline at 0.65 of the row sits just below the row's middle.
			canvas.drawText("日一二三四五六".substring(c, c + 1), cw * (c + 0.5f), ch * 0.65f, mWeekPaint);
		}
		mDecoraClick.draw(canvas);
		for (Cell[] row : mCells) {
			for (Cell cell : row) {
				cell.draw(canvas);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP is checked, and only when a listener is set. The first cell whose
		// rectangle holds the point is reported.
		if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
			for (Cell[] row : mCells) {
				for (Cell cell : row) {
					if (cell.getBound().contains((int) event.getX(), (int) event.getY())) {
						mListener.onTouch(cell);
						return true;
					}
				}
			}
		}
		// Returns true for every event, ACTION_DOWN included, so the view keeps getting the rest
		// of the gesture, including the UP.
		return true;
	}
}
