/*
 * Opens a date picker when its view is clicked, starting at the date held in the given Calendar.
 * It passes the bounds, the default text and the target button on to a DateSetListener, which
 * checks the chosen date and displays it.
 */
package com.dornevel.unity;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;

class DateClickListener implements View.OnClickListener {

	private final Button btnTime;

	private final Calendar calendar;

	private final String defaultTime;

	private final View layout;

	private final String minDate;

	private final String maxDate;

	DateClickListener(View layout, Calendar calendar, String minDate,
			String maxDate, String defaultTime, Button btnTime) {
		this.layout = layout;
		this.calendar = calendar;
		this.minDate = minDate;
		this.maxDate = maxDate;
		this.defaultTime = defaultTime;
		this.btnTime = btnTime;
	}

	@Override
	public void onClick(View v) {
		// The Calendar is read at click time, so later changes to it move the picker's starting
		// date; Calendar.MONTH is zero-based, as DatePickerDialog expects.
		new DatePickerDialog(layout.getContext(), new DateSetListener(
				minDate, maxDate, defaultTime, btnTime),
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)).show();
	}
}
