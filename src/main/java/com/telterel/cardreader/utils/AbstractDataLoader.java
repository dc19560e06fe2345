/*
 * Caches the last loaded result of a background loader and hands it back on restart, so a new
 * result is built only when there is none or the content changed. Subclasses supply buildData,
 * which runs on a worker thread, and emptyData, which is called for each result that is replaced,
 * cancelled or delivered after reset.
 */
package com.telterel.cardreader.utils;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class AbstractDataLoader<T> extends AsyncTaskLoader<T> {

    protected T mLastData = null;

    public AbstractDataLoader(Context context) {
        super(context);
    }

    @Override
    public T loadInBackground() {
        return buildData();
    }

    @Override
    public void deliverResult(T data) {
        // A result that arrives after reset is neither kept nor delivered, only released.
        if (isReset()) {
            emptyData(data);
        } else {
            T oldData = mLastData;
            mLastData = data;

            if (isStarted()) {
                super.deliverResult(data);
            }

            // The previous result is released only if it is a different object, so redelivering
            // the cached one from onStartLoading does not empty it.
            if (oldData != null && oldData != data) {
                emptyData(oldData);
            }
        }
    }

    @Override
    protected void onStartLoading() {
        if (mLastData != null) {
            deliverResult(mLastData);
        }

        if (takeContentChanged() || mLastData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(T dataMap) {
        if (dataMap != null) {
            emptyData(dataMap);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (mLastData != null) {
            emptyData(mLastData);
        }
        mLastData = null;
    }

    /**
     * Build the data
     * @return data
     */
    protected abstract T buildData();

    /**
     * Empty the data
     */
    protected abstract void emptyData(T data);
}
