/*
 * Shows a DatePickerDialog for one EditText and writes the picked day back into it. onCreateDialog
 * opens at the Date in the field's tag, and onDateSet writes the tag and then the text. Both reach
 * the field through getEditText, which reuses the held reference or, once the fragment has been
 * recreated, finds the field again by the id stored in the arguments.
 */
package com.cybenex.prace;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date for an EditText. The dialog starts at the Date held in the EditText's tag, or at
 * today. The picked date goes into the EditText twice: as its text (display only) and as a Date in
 * its tag, which is what the caller reads back. After the fragment is recreated the EditText is
 * looked up again by its id in the activity.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private static final String ARG_EDIT_TEXT_ID = "editTextId";

	private EditText mEditText;

	public DatePickerFragment() {
	}

	public DatePickerFragment(FragmentActivity activity, EditText editText) {
		mEditText = editText;
		Bundle args = new Bundle();
		// Only this id survives recreation, because a recreated fragment starts with mEditText
		// null, so getEditText depends on this argument.
		args.putInt(ARG_EDIT_TEXT_ID, editText.getId());
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		EditText editText = getEditText();
		if (editText != null && editText.getTag() instanceof Date) {
			c.setTime((Date) editText.getTag());
		}
		return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		EditText editText = getEditText();
		if (editText == null) {
			return;
		}
		Calendar c = Calendar.getInstance();
		// clear() zeroes the hour, minute, second and millisecond, so the stored Date is midnight
		// of the picked day in the default time zone rather than that day at the current time.
		c.clear();
		c.set(year, monthOfYear, dayOfMonth);
		Date date = c.getTime();
		// The tag is set first: the text is only for display.
		editText.setTag(date);
		editText.setText(DateUtils.formatDateTime(editText.getContext(), date.getTime(),
				DateUtils.FORMAT_SHOW_YEAR));
	}

	private EditText getEditText() {
		if (mEditText == null && getActivity() != null && getArguments() != null) {
			// When the id is missing, mEditText stays null: onCreateDialog then opens at today and
			// onDateSet returns without writing.
			int id = getArguments().getInt(ARG_EDIT_TEXT_ID, View.NO_ID);
			if (id != View.NO_ID) {
				mEditText = (EditText) getActivity().findViewById(id);
			}
		}
		return mEditText;
	}
}
