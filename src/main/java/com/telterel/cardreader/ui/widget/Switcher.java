/*
 * A two-sided toggle built from a left and a right text view, whose labels are read from the
 * Switcher styleable attributes when constructed from XML. The child views are inflated in
 * onFinishInflate. mIsLeft records the current side. switchToLeft and switchToRight select one
 * view, deselect the other and notify the listener, but only if the target view is visible.
 * Tapping a side switches only when it is not already current. The visibility accessors and switch
 * methods use the child views, so they need inflation to have happened first.
 */
package com.telterel.cardreader.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telterel.cardreader.R;

public class Switcher extends LinearLayout {

    private TextView mLeft;
    private TextView mRight;

    private String mLeftText;
    private String mRightText;

    private OnSwitchListener mSwitchListener;
    private boolean mIsLeft = true;

    /**
     * Reads no attributes, so both labels stay null; the child views are looked up only in
     * onFinishInflate.
     */
    public Switcher(Context context) {
        super(context);
    }

    public Switcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public Switcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    /**
     * The TypedArray is recycled in finally so it is released even if reading throws; attributes
     * absent from the XML leave the texts null.
     */
    private void readAttributes(AttributeSet attrs) {
        Theme theme = getContext().getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs,
                R.styleable.Switcher, 0, 0);
        try {
            mLeftText = a.getString(R.styleable.Switcher_leftText);
            mRightText = a.getString(R.styleable.Switcher_rightText);
        } finally {
            a.recycle();
        }
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.view_switcher, this);

        // The inflate call just above casts the context to Activity, so a Switcher built with any
        // other context throws ClassCastException there; view_switcher must provide views with ids
        // left and right.
        mLeft = (TextView) findViewById(R.id.left);
        mRight = (TextView) findViewById(R.id.right);

        mLeft.setText(mLeftText);
        mRight.setText(mRightText);

        // Applies the starting side so the selected flags match mIsLeft; this notifies a listener
        // only if one is already set, and does nothing if that side's view is not visible.
        if (mIsLeft)
            switchToLeft();
        else
            switchToRight();

        initClickListeners();
    }

    private void initClickListeners() {
        mLeft.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // The guard stops repeat taps on the current side from re-notifying the listener.
                if (!mIsLeft)
                    switchToLeft();
            }
        });

        mRight.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (mIsLeft)
                    switchToRight();
            }
        });
    }

    public void setLeftVisibility(int visibility) {
        mLeft.setVisibility(visibility);
    }

    public void setRightVisibility(int visibility) {
        mRight.setVisibility(visibility);
    }

    public int getLeftVisibility() {
        return mLeft.getVisibility();
    }

    public int getRightVisibility() {
        return mRight.getVisibility();
    }

    public boolean isSwitchedToLeft() {
        return mIsLeft;
    }

    public boolean isSwitchedToRight() {
        return !mIsLeft;
    }

    /**
     * If the left view is hidden or gone this is a no-op: mIsLeft, the selection and the listener
     * are all left unchanged. Called directly while already on the left, it still notifies the
     * listener.
     */
    public void switchToLeft() {
        if (mLeft.getVisibility() == VISIBLE) {
            mIsLeft = true;
            mLeft.setSelected(true);
            mRight.setSelected(false);
            invokeSwitchListener();
        }
    }

    public void switchToRight() {
        if (mRight.getVisibility() == VISIBLE) {
            mIsLeft = false;
            mRight.setSelected(true);
            mLeft.setSelected(false);
            invokeSwitchListener();
        }
    }

    /**
     * Passes true for the left side and false for the right side.
     */
    private void invokeSwitchListener() {
        if (mSwitchListener != null)
            mSwitchListener.onSwitched(mIsLeft);
    }

    public void setOnSwitchListener(OnSwitchListener switchListener) {
        mSwitchListener = switchListener;
    }

    public interface OnSwitchListener {
        public void onSwitched(boolean toLeft);
    }
}
