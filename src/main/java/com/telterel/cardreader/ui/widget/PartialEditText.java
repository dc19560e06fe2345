/*
 * An EditText that wraps its text in a fixed prefix and suffix read from XML attributes, and
 * colors the editable middle. setText adds any missing part and the color span, and
 * onSelectionChanged keeps the cursor and any selection between the two parts. A TextWatcher
 * restores prefix plus suffix whenever the text becomes shorter than both together. The wrapping
 * and the selection limits apply only when both the prefix and the suffix are non-empty.
 */
package com.telterel.cardreader.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.telterel.cardreader.R;

public class PartialEditText extends EditText {

    /**
     * Null during the superclass constructor, since these initializers run after it. After
     * construction they are never null, because readAttributes also turns a missing attribute into
     * an empty string.
     */
    private String mPrefix = "";
    private String mSuffix = "";

    public PartialEditText(Context context) {
        super(context);
        init();
    }

    public PartialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        init();
    }

    public PartialEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        init();
    }

    public String getPrefix() {
        return mPrefix;
    }

    public String getSuffix() {
        return mSuffix;
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray attributes = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PartialEditText, 0, 0);
        try {
            mPrefix = attributes.getString(R.styleable.PartialEditText_prefix);
            if (TextUtils.isEmpty(mPrefix)) {
                mPrefix = "";
            }
            mSuffix = attributes.getString(R.styleable.PartialEditText_suffix);
            if (TextUtils.isEmpty(mSuffix)) {
                mSuffix = "";
            }

            // The superclass constructor sets any XML text before the prefix and suffix are known,
            // so that text is passed through setText again to gain them.
            setText(getText());
        } finally {
            attributes.recycle();
        }
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: prefix "(" and suffix ")" need a length of at least 2, so deleting down
                // to 1 character resets the text to "()". The reset text has exactly that length,
                // so the nested change does not reset again.
                if (s.length() < mPrefix.length() + mSuffix.length()) {
                    PartialEditText.this.setText(mPrefix + mSuffix);
                }
            }
        });
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (!TextUtils.isEmpty(mPrefix) && !TextUtils.isEmpty(mSuffix)) {
            // Example: prefix "(" and suffix ")" turn "abc" into "(abc)", and the span then covers
            // indexes 1 to 4, which is the abc.
            if (!text.toString().startsWith(mPrefix)) {
                text = mPrefix + text;
            }
            if (!text.toString().endsWith(mSuffix)) {
                text = text + mSuffix;
            }

            SpannableStringBuilder spannable = new SpannableStringBuilder(text);
            // With inclusive ends, text typed at either edge of the middle also takes the color.
            spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)),
                    mPrefix.length(), text.length() - mSuffix.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            text = spannable;
        }

        super.setText(text, type);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        int newStart = selStart;
        int newEnd = selEnd;

        // The text must hold both parts, or maxEnd could fall below minStart.
        if (!TextUtils.isEmpty(mPrefix) && !TextUtils.isEmpty(mSuffix) &&
                length() >= (mPrefix + mSuffix).length()) {
            int minStart = mPrefix.length();
            int maxEnd = length() - mSuffix.length();

            // Example: prefix "(" and suffix ")" with text "(abc)" give the limits 1 and 4, so a
            // selection from 0 to 5 becomes 1 to 4.
            if (newStart < minStart) {
                newStart = minStart;
            } else if (newStart > maxEnd) {
                newStart = maxEnd;
            }

            if (newEnd < newStart) {
                newEnd = newStart;
            } else if (newEnd > maxEnd) {
                newEnd = maxEnd;
            }

            if (newStart != selStart || newEnd != selEnd) {
                setSelection(newStart, newEnd);
                // super is skipped for the rejected range; the clamped range set just above is the
                // selection that remains.
                return;
            }
        }

        super.onSelectionChanged(selStart, selEnd);
    }
}
