/*
 * A field holder backed by a CheckBox that stores its value as the string "true" or "false". The
 * viewer and editor subclasses differ only in the layout they inflate, and the two factory methods
 * choose between them.
 */
package com.telterel.cardreader.ui.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.telterel.cardreader.R;

public abstract class BooleanFieldHolder extends FieldHolder {

    public static BooleanFieldHolder newViewer(Context context, ViewGroup parent) {
        return new BooleanFieldViewerHolder(context, parent);
    }

    public static BooleanFieldHolder newEditor(Context context, ViewGroup parent) {
        return new BooleanFieldEditorHolder(context, parent);
    }

    protected BooleanFieldHolder(Context context, ViewGroup parent) {
        super(context, parent);
    }

    @Override
    public String getValue() {
        CheckBox cb = (CheckBox)mView.findViewById(R.id.value);
        // The value read back is always one of these two strings, whatever text was passed to
        // setValue.
        return cb.isChecked() ? "true" : "false";
    }

    @Override
    public void setValue(String value) {
        CheckBox cb = (CheckBox)mView.findViewById(R.id.value);
        // Only the exact, case-sensitive string "true" checks the box. Null, which
        // FieldHolder.setField passes for a new field, and any other text leave it unchecked.
        cb.setChecked(value != null && "true".equals(value));
    }

    private static class BooleanFieldViewerHolder extends BooleanFieldHolder {

        protected BooleanFieldViewerHolder(Context context, ViewGroup parent) {
            super(context, parent);
        }

        @Override
        protected int getLayoutResource() {
            return R.layout.item_field_boolean;
        }
    }

    private static class BooleanFieldEditorHolder extends BooleanFieldHolder {

        protected BooleanFieldEditorHolder(Context context, ViewGroup parent) {
            super(context, parent);
        }

        @Override
        protected int getLayoutResource() {
            return R.layout.item_field_boolean_edit;
        }
    }
}
