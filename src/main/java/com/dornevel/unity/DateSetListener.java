/*
 * Writes a picked date into a button as text, and replaces it with a default text when it falls
 * outside a minimum–maximum range.
 */
package com.dornevel.unity;

import android.app.DatePickerDialog;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

class DateSetListener implements DatePickerDialog.OnDateSetListener {

	private final Button btnTime;

	private final String defaultTime;

	private final String minDate;

	private final String maxDate;

	DateSetListener(String minDate,
			String maxDate, String defaultTime, Button btnTime) {
		this.minDate = minDate;
		this.maxDate = maxDate;
		this.defaultTime = defaultTime;
		this.btnTime = btnTime;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// DatePicker months are zero-based, so March arrives as 2 and is passed on as 3.
		String strSelectTime = Helper.timeToString(year, monthOfYear + 1,
				dayOfMonth);
		// Bounds are inclusive and compared as strings, so the order is correct only when minDate,
		// maxDate and timeToString all use the same fixed-width layout.
		if (strSelectTime.compareTo(minDate) < 0
				|| strSelectTime.compareTo(maxDate) > 0) {
			Toast ta = Toast.makeText(view.getContext(), "选择日期不符合",
					Toast.LENGTH_SHORT);
			// An out-of-range choice is not kept; the button shows defaultTime instead.
			strSelectTime = defaultTime;
			ta.show();
		}
		btnTime.setText(strSelectTime);
	}
}
