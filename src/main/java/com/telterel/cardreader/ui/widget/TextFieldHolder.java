/*
 * Shows a field's value as plain text, with getValue and setValue reading and writing the value
 * TextView directly. The viewer only picks a layout. The editor also picks a keyboard input type,
 * a hint and a validator from the field's type string in setField, and calls validate after every
 * text change. The validators are inner classes that report through the editor's note view.
 * DefaultTextValidator wraps the required check and accepts any value. Its subclasses replace
 * validateValue with an email pattern, a character limit, a digit limit or a precision and scale
 * pattern. Each shows a message on failure and hides the note on success.
 */
package com.telterel.cardreader.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telterel.cardreader.R;
import com.telterel.cardreader.data.Field;

public abstract class TextFieldHolder extends FieldHolder {

    protected TextFieldHolder(Context context, ViewGroup parent) {
        super(context, parent);
    }

    public static TextFieldHolder newViewer(Context context, ViewGroup parent) {
        return new TextFieldViewerHolder(context, parent);
    }

    public static TextFieldHolder newEditor(Context context, ViewGroup parent) {
        return new TextFieldEditorHolder(context, parent);
    }

    protected TextView getValueView() {
        return (TextView) mView.findViewById(R.id.value);
    }

    /**
     * Returns the text exactly as shown, with no trimming; an empty view gives an empty string.
     */
    @Override public String getValue() {
        TextView valueView = getValueView();
        return valueView.getText().toString();
    }

    @Override public void setValue(String value) {
        TextView valueView = getValueView();
        valueView.setText(value);
    }

    private static class TextFieldViewerHolder extends TextFieldHolder {

        protected TextFieldViewerHolder(Context context, ViewGroup parent) {
            super(context, parent);
        }

        @Override protected int getLayoutResource() {
            return R.layout.item_field_text;
        }
    }

    private static class TextFieldEditorHolder extends TextFieldHolder {

        protected TextFieldEditorHolder(Context context, ViewGroup parent) {
            super(context, parent);
        }

        @Override protected int getLayoutResource() {
            return R.layout.item_field_text_edit;
        }

        @Override protected void initializeView(LayoutInflater inflater, ViewGroup parent) {
            super.initializeView(inflater, parent);

            // Calls validate after each edit, so the note tracks the current text as the user
            // types.
            getValueView().addTextChangedListener(new TextWatcher() {
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void afterTextChanged(Editable s) {
                    validate();
                }
            });
        }

        /**
         * Type names are compared exactly and case-sensitively. Any other type, including null,
         * falls to the last branch: plain text with a length limit.
         */
        @Override public void setField(Field field) {
            super.setField(field);

            String type = field.getType();
            Validator validator = null;
            String hint = null;
            int inputType;

            if ("double".equals(type)) {
                validator = new DecimalTypeValidator();
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                hint = mContext.getString(R.string.field_hint_number);
            } else if ("currency".equals(type)) {
                validator = new DecimalTypeValidator();
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                hint = mContext.getString(R.string.field_hint_currency);
            } else if ("phone".equals(type)) {
                inputType = InputType.TYPE_CLASS_PHONE;
            } else if ("email".equals(type)) {
                validator = new EmailValidator();
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                hint = mContext.getString(R.string.field_hint_email);
            } else if ("url".equals(type)) {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                hint = mContext.getString(R.string.field_hint_url);
            } else if ("textarea".equals(type)) {
                validator = new StringTypeValidator();
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            } else if ("int".equals(type)) {
                validator = new IntTypeValidator();
                inputType = InputType.TYPE_CLASS_NUMBER;
                hint = mContext.getString(R.string.field_hint_number);
            } else if ("percent".equals(type)) {
                validator = new DecimalTypeValidator();
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                // The hint is zero with as many decimals as the field's scale, in the default
                // locale's format: scale 2 gives "0.00%" and scale 0 gives "0%".
                hint = String.format("%." + field.getScale() + "f%%", 0f);
            } else {
                validator = new StringTypeValidator();
                inputType = InputType.TYPE_CLASS_TEXT;
            }

            getValueView().setInputType(inputType);

            // Covers the branches that left the validator unset, so a validator is always
            // installed.
            if (validator == null) {
                validator = new DefaultTextValidator();
            }

            if (hint == null) {
                hint = mContext.getString(R.string.field_hint_none);
            }

            getValueView().setHint(hint);

            setValidator(validator);

            // Validates right away so an error for the bound text shows before any edit.
            validate();
        }

        /**
         * null sets the note to GONE so it takes no space; any message makes it visible.
         */
        protected void setError(String errorMessage) {
            TextView errorView = getErrorView();
            errorView.setVisibility(errorMessage == null ? View.GONE : View.VISIBLE);
            errorView.setText(errorMessage);
        }

        private TextView getErrorView() {
            return (TextView) mView.findViewById(R.id.note);
        }

        protected class DefaultTextValidator extends DefaultValidator {

            /**
             * Keeps the inherited required result and only maps it to the note: the "required"
             * message on failure, no note on success.
             */
            @Override public boolean validateRequired(Field field, String value) {
                boolean valid = super.validateRequired(field, value);
                if (!valid) {
                    TextFieldEditorHolder.this.setError(mContext.getString(R.string.required));
                } else {
                    TextFieldEditorHolder.this.setError(null);
                }
                return valid;
            }

            /**
             * Clears any message left by an earlier check, then accepts every value.
             */
            @Override public boolean validateValue(Field field, String value) {
                TextFieldEditorHolder.this.setError(null);
                return true;
            }
        }

        protected class EmailValidator extends DefaultTextValidator {

            @Override public boolean validateValue(Field field, String value) {
                // matches requires the whole value to fit Patterns.EMAIL_ADDRESS, not just part of
                // it; value must be non-null.
                boolean valid = Patterns.EMAIL_ADDRESS.matcher(value).matches();
                if (!valid) {
                    TextFieldEditorHolder.this.setError(mContext.getString(R.string.error_field_email_invalid));
                } else {
                    TextFieldEditorHolder.this.setError(null);
                }
                return valid;

            }
        }

        protected class StringTypeValidator extends DefaultTextValidator {

            @Override public boolean validateValue(Field field, String value) {
                // Counts characters, not bytes: with length 5, "hello" passes and "hello!" fails.
                boolean valid = value.length() <= field.getLength();
                if (!valid) {
                    TextFieldEditorHolder.this.setError(mContext.getString(R.string.error_field_string_type_invalid, field.getLength()));
                } else {
                    TextFieldEditorHolder.this.setError(null);
                }
                return valid;
            }
        }

        protected class IntTypeValidator extends DefaultTextValidator {

            @Override public boolean validateValue(Field field, String value) {
                // Only the character count is checked, against the digit limit: with 3 digits,
                // "123" passes and "1234" fails.
                boolean valid = value.length() <= field.getDigits();
                if (!valid) {
                    TextFieldEditorHolder.this.setError(mContext.getString(R.string.error_field_int_type_invalid, field.getDigits()));
                } else {
                    TextFieldEditorHolder.this.setError(null);
                }
                return valid;
            }
        }

        protected class DecimalTypeValidator extends DefaultTextValidator {

            @Override public boolean validateValue(Field field, String value) {
                // The integer part may have up to precision minus scale digits: precision 5 and
                // scale 2 give ^\d{0,3}$, which accepts "" and "123" but rejects "1234".
                String patternPrecision = String.format("^\\d{0,%1$d}$", field.getPrecision() - field.getScale());
                boolean valid;
                if (field.getScale() > 0) {
                    // With a positive scale, one dot followed by up to scale digits is also
                    // accepted. With precision 5 and scale 2, "123.45", "12." and ".5" pass, while
                    // "1.234" and "1,5" fail.
                    String patternPrecisionScale = String.format("^\\d{0,%1$d}\\.{1}\\d{0,%2$d}$", field.getPrecision() - field.getScale(), field.getScale());
                    valid = value.matches(patternPrecision) || value.matches(patternPrecisionScale);
                } else {
                    valid = value.matches(patternPrecision);
                }

                if (!valid) {
                    // The message receives the allowed integer digits and then the scale, matching
                    // the two limits in the patterns above.
                    TextFieldEditorHolder.this.setError(mContext.getString(R.string.error_field_decimal_type_invalid, field.getPrecision() - field.getScale(), field.getScale()));
                } else {
                    TextFieldEditorHolder.this.setError(null);
                }

                return valid;
            }
        }

    }
}
