/*
 * Dialog that lets the user edit one value, either free text or a date with optional time, and
 * reports the result through a ResultReceiver. Callers build a Params object and call showDialog.
 * The params and receiver travel in the fragment arguments, are read back in onCreate, and decide
 * which widgets onCreateView shows. Text mode is chosen when Params.date is null, date mode
 * otherwise. Pressing OK sends the text, or the date formatted as MM/dd/yyyy or MM/dd/yyyy_HH:mm
 * with two checkbox flags, using Params.viewId as the result code, then closes the dialog.
 */
package com.calnerel.myex.fragment;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calnerel.myex.R;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Dialog for editing a text or date value
 */
public class EditInfoDialogFragment extends DialogFragment {

	/**
	 * Result bundle keys: this one and EXTRA_RECEIVER_ONLY_YEAR carry the two checkbox states and
	 * are sent only in date mode, while EXTRA_RECEIVER_VALUE carries the edited value as a string
	 * in both modes.
	 */
	public static final String EXTRA_RECEIVER_AT_THE_MOMENT = "EXTRA_RECEIVER_AT_THE_MOMENT";

	public static final String EXTRA_RECEIVER_ONLY_YEAR = "EXTRA_RECEIVER_ONLY_YEAR";

	/**
	 * Argument keys, written only by newInstance and read back in onCreate.
	 */
	private static final String EXTRA_RECEIVER = "EXTRA_RECEIVER";
	private static final String EXTRA_PARAMS = "EXTRA_PARAMS";
	public static final String EXTRA_RECEIVER_VALUE = "EXTRA_RECEIVER_VALUE";

	private Params params;
	private ResultReceiver resultReceiver;
    /**
     * Formats of the returned date string; the time form joins the date and a 24-hour time with an
     * underscore, so a 9:05 time ends in _09:05.
     */
    public static final String MM_DD_YYYY_HH_MM = "MM/dd/yyyy_HH:mm";
    public static final String MM_DD_YYYY = "MM/dd/yyyy";

	private TextView tvEdittextTitle;
	private CheckBox cbKnowOnlyYear;
	private CheckBox cbAtTheMoment;
	private EditText etEditText;
	private TimePicker tpTime;
	private DatePicker dpDate;
	private TextView tvTimeTitle;
	private TextView tvDateTitle;
	private Button btnOk;

	public static void showDialog(ActionBarActivity activity, Params params, ResultReceiver resultReceiver){
		FragmentManager fm = activity.getSupportFragmentManager();
		DialogFragment dialog = newInstance(params, resultReceiver);
		dialog.show(fm, null);
	}

	private static DialogFragment newInstance(Params params, ResultReceiver resultReceiver){
		DialogFragment dialog = new EditInfoDialogFragment();
		Bundle bundle = new Bundle();
		// Params is stored as Serializable and the receiver as Parcelable, so both can be restored
		// from the arguments when the fragment is rebuilt; the style removes the title bar.
		bundle.putSerializable(EXTRA_PARAMS, params);
		bundle.putParcelable(EXTRA_RECEIVER, resultReceiver);
		dialog.setArguments(bundle);
		dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.edit_dialog);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Either value may stay null if absent; with null params onCreateView shows the bare
		// layout and wires no OK action.
		if(getArguments() != null){
			if(getArguments().containsKey(EXTRA_PARAMS)){
				params = (Params) getArguments().getSerializable(EXTRA_PARAMS);
			}
			if(getArguments().containsKey(EXTRA_RECEIVER)){
				resultReceiver = getArguments().getParcelable(EXTRA_RECEIVER);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_edit_info, container, false);

		tvEdittextTitle = (TextView) view.findViewById(R.id.tv_edittextTitle);
		cbKnowOnlyYear = (CheckBox) view.findViewById(R.id.cb_knowOnlyYear);
		cbAtTheMoment = (CheckBox) view.findViewById(R.id.cb_atTheMoment);
		etEditText = (EditText) view.findViewById(R.id.et_editText);
		tpTime = (TimePicker) view.findViewById(R.id.tp_time);
		dpDate = (DatePicker) view.findViewById(R.id.dp_date);
		tvTimeTitle = (TextView) view.findViewById(R.id.tv_timeTitle);
		tvDateTitle = (TextView) view.findViewById(R.id.tv_dateTitle);
		btnOk = (Button) view.findViewById(R.id.btn_ok);

		if(params != null){
			tvEdittextTitle.setText(params.textTitle);
			if(params.date == null){
				etEditText.setText(params.textValue);
				etEditText.setVisibility(View.VISIBLE);
				etEditText.requestFocus();
				// A negative inputType, the default -1, keeps the input type set in the layout.
				if(params.inputType >= 0) {
                    etEditText.setInputType(params.inputType);
                }
			} else {
				// The date picker starts at the given date in the default time zone;
				// Calendar.MONTH is 0-based, matching what DatePicker.updateDate expects.
				Calendar cal = Calendar.getInstance();
				cal.setTime(params.date);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
				dpDate.updateDate(year, month, day);
				dpDate.setVisibility(View.VISIBLE);
				if(params.selectTime){
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);
					tpTime.setIs24HourView(true);
					tpTime.setCurrentHour(hour);
					tpTime.setCurrentMinute(minute);
				}
				// hideDay hides only the day field and leaves the month in place.
				if(params.hideDay){
					hideDatePickerDayField(true, false);
				}
			}
			if(params.showKnowOnlyYear){
				cbKnowOnlyYear.setVisibility(View.VISIBLE);
                // Checking the box hides day and month, leaving only the year; unchecking shows
                // both again.
                cbKnowOnlyYear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            hideDatePickerDayField(true, true);
                        } else {
                            hideDatePickerDayField(false, false);
                        }
                    }
                });
				// The fields are hidden directly and the box is checked, which also fires the
				// listener above with the same result.
				if(params.showKnowOnlyYearDefault){
					hideDatePickerDayField(true, true);
					cbKnowOnlyYear.setChecked(true);
				}
			}
			if(params.showAtTheMoment){
				cbAtTheMoment.setVisibility(View.VISIBLE);
				cbAtTheMoment.setChecked(params.atTheMoment);
			}

			// The time picker and the time and date headings appear only with selectTime;
			// otherwise the time picker is removed from the layout.
			if(params.selectTime){
				tpTime.setVisibility(View.VISIBLE);
				tpTime.setIs24HourView(true);
				tvTimeTitle.setVisibility(View.VISIBLE);
				tvDateTitle.setVisibility(View.VISIBLE);
			} else {
				tpTime.setVisibility(View.GONE);
			}

			if(btnOk != null){
				btnOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(resultReceiver != null){
							if(resultReceiver != null && etEditText != null){
								Bundle bundle = new Bundle();
								// Text mode sends only the text. In date mode the calendar is set
								// from the pickers: month index 2, day 14, hour 9 and minute 5
								// format as 03/14, the year and _09:05, and the untouched fields
								// that come from the current time are dropped by the format.
								if(params.date == null){
									bundle.putString(EXTRA_RECEIVER_VALUE, etEditText.getText().toString());
								} else {
									DateFormat df;
									Calendar cal = Calendar.getInstance();
									if(!params.selectTime){
										df = new SimpleDateFormat(MM_DD_YYYY);
										cal.set(dpDate.getYear(),dpDate.getMonth(),dpDate.getDayOfMonth());
									} else {
										df = new SimpleDateFormat(MM_DD_YYYY_HH_MM);
										cal.set(dpDate.getYear(), dpDate.getMonth(), dpDate.getDayOfMonth(), tpTime.getCurrentHour(), tpTime.getCurrentMinute());
									}
                                    String reportDate = df.format(cal.getTime());
									bundle.putString(EXTRA_RECEIVER_VALUE, reportDate);
									// Both checkbox states are sent even when the boxes were never
									// shown.
									bundle.putBoolean(EXTRA_RECEIVER_ONLY_YEAR, cbKnowOnlyYear.isChecked());
									bundle.putBoolean(EXTRA_RECEIVER_AT_THE_MOMENT, cbAtTheMoment.isChecked());
								}
								// viewId becomes the result code, so a receiver serving several
								// fields can tell them apart by it; the default is -1.
								resultReceiver.send(params.viewId, bundle);
                                EditInfoDialogFragment.this.dismiss();
							}
						}
					}
				});
			}

		}
		return view;
	}

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed whenever it pauses, so it does not stay open while the host is
        // in the background, and an unfinished edit ends without a result.
        EditInfoDialogFragment.this.dismiss();
    }

	/**
	 * Hide day and month field in Date Picker dialog!
	 */
	private void hideDatePickerDayField(boolean _hideDay, boolean _hideMonth) {
		// Every declared field of this class is read. For each one holding a DatePicker, the
		// fields declared on its declared type are scanned. Any such field whose lower-cased name
		// contains day or month and whose value is a View is shown or hidden according to the two
		// flags. Any exception is logged and the pickers keep their current state.
		try {
			Field[] datePickerDialogFields = EditInfoDialogFragment.class.getDeclaredFields();
			for (Field datePickerDialogField : datePickerDialogFields) {
				datePickerDialogField.setAccessible(true);
				Object datePickerObject = datePickerDialogField.get(this);
				if (datePickerObject instanceof DatePicker) {
					DatePicker datePicker = (DatePicker) datePickerObject;
					// Only fields declared directly on the field's declared type are looked at,
					// not inherited ones.
					Field[] datePickerFields = datePickerDialogField.getType().getDeclaredFields();
					for (Field datePickerField : datePickerFields) {
						if (datePickerField.getName().toLowerCase().contains("day")) {
							datePickerField.setAccessible(true);
							Object dayPicker = null;
							if (datePickerField.get(datePicker) instanceof View) {
								dayPicker = datePickerField.get(datePicker);
								if (_hideDay) {
									((View) dayPicker).setVisibility(View.GONE);
								} else {
									((View) dayPicker).setVisibility(View.VISIBLE);
								}
							}
						}
						if (datePickerField.getName().toLowerCase().contains("month")) {
							datePickerField.setAccessible(true);
							Object monthPicker = null;
							if (datePickerField.get(datePicker) instanceof View) {
								monthPicker = datePickerField.get(datePicker);
								if (_hideMonth) {
									((View) monthPicker).setVisibility(View.GONE);
								} else {
									((View) monthPicker).setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e("ERROR", ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Fields are package-private, so callers in this package fill them directly; the defaults give
	 * a plain text-mode dialog with no extras.
	 */
	public static class Params implements Serializable {
		int viewId = -1;
		String textTitle = "";
		String textValue = "";
		Date date = null;
        int inputType = -1;
		boolean selectTime = false;
		boolean atTheMoment = false;
		boolean hideDay = false;
		boolean showKnowOnlyYear = false;
		boolean showKnowOnlyYearDefault = false;
		boolean showAtTheMoment = false;
	}
}
