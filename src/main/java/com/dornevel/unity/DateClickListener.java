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

	private final String toDayEnd1;

	private final String toDayEnd2;

	DateClickListener(View layout, Calendar calendar, String toDayEnd1,
			String toDayEnd2, String defaultTime, Button btnTime) {
		this.layout = layout;
		this.calendar = calendar;
		this.toDayEnd1 = toDayEnd1;
		this.toDayEnd2 = toDayEnd2;
		this.defaultTime = defaultTime;
		this.btnTime = btnTime;
	}

	@Override
	public void onClick(View v) {
		new DatePickerDialog(layout.getContext(), new DateSetListener(this,
				toDayEnd1, toDayEnd2, defaultTime, btnTime),
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)).show();
	}
}
