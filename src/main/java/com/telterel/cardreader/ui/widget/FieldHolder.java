/*
 * Base for a view that shows one Field. The constructor inflates the subclass's layout at once,
 * and setField writes the label and resets the value through setValue(null). validate runs the
 * current Validator on getValue(), stores the result for isValid and reports it to the listener.
 * Subclasses supply the layout and the string value, and may supply a validator.
 */
package com.telterel.cardreader.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Field;

public abstract class FieldHolder {

    public interface ValidationListener {
        public void onValidationChanged(FieldHolder holder, boolean valid);
    }

    protected interface Validator {
        public boolean validate(Field field, String value);
    }

    protected View mView;
    protected Field mField;
    protected Context mContext;
    private Validator mValidator;
    private ValidationListener mValidationListener;
    /**
     * Starts true, and with no validator set, validate also sets it to true.
     */
    private boolean mValid = true;

    protected FieldHolder(Context context, ViewGroup parent) {
        mContext = context;
        // getLayoutResource and initializeView run here, before any subclass field initializer or
        // constructor body, so overrides must not rely on subclass state.
        initializeView(LayoutInflater.from(context), parent);
    }

    protected void initializeView(LayoutInflater inflater, ViewGroup parent) {
        this.mView = inflater.inflate(getLayoutResource(), parent, false);
    }

    public View getView() {
        return this.mView;
    }

    public Field getField() {
        return this.mField;
    }

    public void setField(Field field) {
        this.mField = field;
        setLabel();
        setValue(null);
    }

    protected void setLabel() {
        TextView label = (TextView)mView.findViewById(R.id.label);
        label.setText(mField.getLabel());
    }

    public void setValidator(Validator validator) {
        mValidator = validator;
    }

    public void validate() {
        if (mValidator != null) {
            mValid = mValidator.validate(mField, getValue());
        } else {
            mValid = true;
        }
        if (mValidationListener != null) {
            // The listener is called on every validate, whether or not the result changed.
            mValidationListener.onValidationChanged(this, mValid);
        }
    }

    public boolean isValid() {
        return mValid;
    }

    public void setValidationListener(ValidationListener validationListener) {
        mValidationListener = validationListener;
    }

    protected abstract int getLayoutResource();

    public abstract String getValue();

    public abstract void setValue(String value);

    protected class DefaultValidator implements Validator {
        public boolean validate(Field field, String value) {
            // Emptiness is judged from the holder's current getValue(): an empty value goes to the
            // required check, and anything else goes to validateValue.
            return TextUtils.isEmpty(getValue())
                    ? validateRequired(field, value)
                    : validateValue(field, value);
        }
        public boolean validateRequired(Field field, String value) {
            // An empty value is valid only when the holder's field is not required.
            return !mField.isRequired();
        }
        public boolean validateValue(Field field, String value) {
            return true;
        }
    }
}
