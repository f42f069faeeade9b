package com.dornevel.unity;

import android.app.DatePickerDialog;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

class DateSetListener implements DatePickerDialog.OnDateSetListener {

	private final Button btnTime;

	private final DateClickListener outer;

	private final String defaultTime;

	private final String toDayEnd1;

	private final String toDayEnd2;

	DateSetListener(DateClickListener clickListener, String toDayEnd1,
			String toDayEnd2, String defaultTime, Button btnTime) {
		this.outer = clickListener;
		this.toDayEnd1 = toDayEnd1;
		this.toDayEnd2 = toDayEnd2;
		this.defaultTime = defaultTime;
		this.btnTime = btnTime;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		String strSelectTime = Helper.timeToString(year, monthOfYear + 1,
				dayOfMonth);
		if (strSelectTime.compareTo(toDayEnd1) < 0
				|| strSelectTime.compareTo(toDayEnd2) > 0) {
			Toast ta = Toast.makeText(view.getContext(), "选择日期不符合",
					Toast.LENGTH_SHORT);
			strSelectTime = defaultTime;
			ta.show();
		}
		btnTime.setText(strSelectTime);
	}
}
