/*
 * Holds a date or date-time field whose value is the text of a TextView. The editor holder makes
 * its whole row clickable: a click shows DatePickerFragment, and for fields of type "datetime" the
 * chosen day is handed on to TimePickerFragment, which adds the hour and minute. The finished
 * Calendar goes to setValue(Calendar), which formats it for the field's type and revalidates.
 * DefaultDateTimeValidator then shows or hides the required message in the note view. A picker
 * reaches its holder directly when the holder created it, and through CardActivity by field name
 * when the framework recreated it.
 */
package com.telterel.cardreader.ui.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Field;
import com.telterel.cardreader.ui.CardActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class DateTimeFieldHolder extends FieldHolder {

    /**
     * Year-month-day text, used only for fields of type "date".
     */
    protected static final SimpleDateFormat FORMAT_DATE =
            new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Date, a literal T, 24-hour time to the second and the zone offset from Z. Used for every
     * field type other than "date".
     */
    protected static final SimpleDateFormat FORMAT_DATE_TIME =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Kept for its fragment manager, which shows the picker dialogs.
     */
    protected ActionBarActivity mActivity;

    public static DateTimeFieldHolder newViewer(ActionBarActivity activity,
                                                ViewGroup parent) {
        return new DateTimeFieldViewerHolder(activity, parent);
    }

    public static DateTimeFieldHolder newEditor(ActionBarActivity activity,
                                                ViewGroup parent) {
        return new DateTimeFieldEditorHolder(activity, parent);
    }

    protected DateTimeFieldHolder(ActionBarActivity activity,
                                  ViewGroup parent) {
        super(activity, parent);
        this.mActivity = activity;
    }

    protected TextView getValueView() {
        return (TextView)mView.findViewById(R.id.value);
    }

    /**
     * Any type other than "date", including "datetime" or a missing type, is written with time and
     * zone.
     */
    public void setValue(Calendar date) {
        if ("date".equals(mField.getType())) {
            setValue(FORMAT_DATE.format(date.getTime()));
        } else {
            setValue(FORMAT_DATE_TIME.format(date.getTime()));
        }
        validate();
    }

    @Override
    public String getValue() {
        TextView valueView = getValueView();
        return valueView.getText().toString();
    }

    @Override
    public void setValue(String value) {
        TextView valueView = getValueView();
        valueView.setText(value);
        validate();
    }

    private static class DateTimeFieldViewerHolder extends DateTimeFieldHolder {

        protected DateTimeFieldViewerHolder(ActionBarActivity activity,
                                            ViewGroup parent) {
            super(activity, parent);
        }

        @Override
        protected int getLayoutResource() {
            return R.layout.item_field_datetime;
        }
    }

    private static class DateTimeFieldEditorHolder
            extends DateTimeFieldHolder {

        private static final String ARG_FIELD_NAME = "fieldName";
        private static final String ARG_CHOSEN_DATE_TIME = "chosenDateTime";

        /**
         * The holder is passed through a setter, which also puts its field's name in the
         * arguments: a fragment the framework recreates finds the holder again by that name in
         * the hosting CardActivity. mCalled lets the picker deliver at most one date.
         */
        public static class DatePickerFragment extends DialogFragment
                implements DatePickerDialog.OnDateSetListener {

            private DateTimeFieldEditorHolder mHolder;
            private boolean mCalled;

            public void setHolder(DateTimeFieldEditorHolder holder) {
                mHolder = holder;
                Bundle args = new Bundle();
                args.putString(ARG_FIELD_NAME, holder.getField().getName());
                setArguments(args);
            }

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // Use the current date as the default date in the picker
                final Calendar c = Calendar.getInstance();
                // The picker always opens on today's date, not on the field's current value.
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                // Create a new instance of DatePickerDialog and return it
                return new DatePickerDialog(getActivity(), this, year, month, day) {
                    @Override
                    public void onStop() {
                        // Ignore any date callback that arrives once the dialog stops
                        mCalled = true;
                        super.onStop();
                    }
                };
            }

            /**
             * Calendar.MONTH is zero-based like the picker's month, so month is stored unchanged.
             * The hour, minute and second still hold the current clock here: a "date" field drops
             * them when formatted, and a "datetime" field has them replaced by the time picker.
             */
            public void onDateSet(DatePicker view, int year, int month, int day) {
                if (!mCalled) {
                    mCalled = true;
                    // mHolder is null when the framework rebuilt this fragment without calling
                    // setHolder; the arguments still name the field, so the holder is looked up by
                    // that name.
                    if (mHolder == null) {
                        mHolder = findHolder(this);
                    }
                    Calendar chosenDateTime = Calendar.getInstance();
                    chosenDateTime.set(Calendar.YEAR, year);
                    chosenDateTime.set(Calendar.MONTH, month);
                    chosenDateTime.set(Calendar.DAY_OF_MONTH, day);
                    // Only "datetime" goes on to the time picker; "date" and any other type finish
                    // here.
                    if ("datetime".equals(mHolder.getField().getType())) {
                        mHolder.showTimePicker(chosenDateTime);
                    } else {
                        mHolder.setValue(chosenDateTime);
                    }
                }
            }
        }

        /**
         * setHolder and then setChosenDateTime must be called before a time is set, because
         * onTimeSet mutates that Calendar. Both are kept in the arguments, as for the date picker.
         */
        public static class TimePickerFragment extends DialogFragment
                implements TimePickerDialog.OnTimeSetListener {

            private DateTimeFieldEditorHolder mHolder;
            private Calendar mChosenDateTime;
            private boolean mCalled;

            public void setHolder(DateTimeFieldEditorHolder holder) {
                mHolder = holder;
                Bundle args = new Bundle();
                args.putString(ARG_FIELD_NAME, holder.getField().getName());
                setArguments(args);
            }

            public void setChosenDateTime(Calendar chosenDateTime) {
                mChosenDateTime = chosenDateTime;
                // Calendar is Serializable, so it survives in the arguments and onTimeSet can read
                // it back after a rebuild. getArguments is non-null only because setHolder already
                // created the bundle.
                getArguments().putSerializable(ARG_CHOSEN_DATE_TIME, chosenDateTime);
            }

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // Use the current time as the default values for the picker
                final Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);

                // Create a new instance of TimePickerDialog and return it
                return new TimePickerDialog(getActivity(), this, hour, minute,
                        DateFormat.is24HourFormat(getActivity())) {
                    @Override
                    public void onStop() {
                        // Ignore any time callback that arrives once the dialog stops
                        mCalled = true;
                        super.onStop();
                    }
                };
            }

            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (!mCalled) {
                    mCalled = true;
                    if (mHolder == null) {
                        mHolder = findHolder(this);
                        // Both fields are restored together, since a rebuilt fragment had neither
                        // setter called.
                        mChosenDateTime = (Calendar) getArguments().getSerializable(ARG_CHOSEN_DATE_TIME);
                    }
                    mChosenDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    mChosenDateTime.set(Calendar.MINUTE, minute);
                    // Seconds are zeroed, so the formatted value ends in :00. The zone stays the
                    // one the Calendar already carries.
                    mChosenDateTime.set(Calendar.SECOND, 0);
                    mHolder.setValue(mChosenDateTime);
                }
            }
        }

        protected DateTimeFieldEditorHolder(ActionBarActivity activity,
                                            ViewGroup parent) {
            super(activity, parent);
        }

        /**
         * The holder of the picker's field in the activity that now hosts the picker.
         */
        private static DateTimeFieldEditorHolder findHolder(DialogFragment picker) {
            // The casts require the hosting activity to be a CardActivity whose getFieldHolder
            // returns an editor holder of this type for that name.
            return (DateTimeFieldEditorHolder) ((CardActivity) picker.getActivity())
                    .getFieldHolder(picker.getArguments().getString(ARG_FIELD_NAME));
        }

        @Override
        protected int getLayoutResource() {
            return R.layout.item_field_datetime_edit;
        }

        @Override
        protected void initializeView(LayoutInflater inflater, ViewGroup parent) {
            super.initializeView(inflater, parent);

            // The listener reads mActivity only at click time. That matters because FieldHolder's
            // constructor calls initializeView before the DateTimeFieldHolder constructor assigns
            // mActivity.
            mView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDatePicker();
                }
            });
        }

        private void showDatePicker() {
            // A new picker fragment is created on every click and shown under a fixed tag.
            DatePickerFragment dateFragment = new DatePickerFragment();
            dateFragment.setHolder(this);
            dateFragment.show(mActivity.getSupportFragmentManager(),
                    "datePicker");
        }

        private void showTimePicker(Calendar chosenDateTime) {
            TimePickerFragment timeFragment = new TimePickerFragment();
            // setHolder must come first, because it creates the arguments bundle that
            // setChosenDateTime writes into.
            timeFragment.setHolder(this);
            timeFragment.setChosenDateTime(chosenDateTime);
            timeFragment.show(mActivity.getSupportFragmentManager(),
                    "timePicker");
        }

        @Override
        public void setField(Field field) {
            super.setField(field);

            String type = field.getType();
            int hint;
            if ("date".equals(type)) {
                hint = R.string.field_hint_date;
            } else if ("datetime".equals(type)) {
                hint = R.string.field_hint_datetime;
            } else {
                hint = R.string.field_hint_none;
            }
            getValueView().setHint(hint);

            // super.setField already validated through setValue(null) before this validator was
            // installed. This call repeats the check with the date validator, so an empty required
            // field shows its message at once.
            setValidator(new DefaultDateTimeValidator());
            validate();
        }

        /**
         * A null message hides the note view; any text shows it.
         */
        protected void setError(String errorMessage) {
            TextView errorView = getErrorView();
            errorView.setVisibility(errorMessage == null ? View.GONE
                    : View.VISIBLE);
            errorView.setText(errorMessage);
        }

        private TextView getErrorView() {
            return (TextView) mView.findViewById(R.id.note);
        }

        protected class DefaultDateTimeValidator extends DefaultValidator {

            protected DefaultDateTimeValidator() {
                super();
            }

            @Override
            public boolean validateRequired(Field field, String value) {
                // Reached only for an empty value; the base rule makes that value valid exactly
                // when the field is not required.
                boolean valid = super.validateRequired(field, value);
                if (!valid) {
                    setError(mContext.getString(R.string.required));
                } else {
                    setError(null);
                }
                return valid;
            }

            @Override
            public boolean validateValue(Field field, String value) {
                // Any non-empty text is accepted as it is, without parsing, and clears an earlier
                // required message.
                setError(null);
                return true;
            }
        }
    }
}
