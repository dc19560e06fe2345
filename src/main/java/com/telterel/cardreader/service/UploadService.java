/*
 * Bound service that starts one UploaderThread when created, passes cards submitted through its
 * binder to that thread, and aborts the thread on destroy. START_STICKY asks the system to restart
 * the service if it is killed.
 */
package com.telterel.cardreader.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.telterel.cardreader.data.Card;

/**
 * Hands submitted cards to a background UploaderThread for uploading.
 */
public class UploadService extends Service {
    private UploadServiceBinder mBinder = new UploadServiceBinder();
    private static final String TAG = UploadService.class.getSimpleName();
    private UploaderThread mUploaderThread;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service Created");
        // The thread lives as long as the service; onDestroy aborts it.
        mUploaderThread = new UploaderThread(this);
        mUploaderThread.start();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mUploaderThread.abort();
        Log.d(TAG, "Service Destroyed");
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mBinder;
    }

    public class UploadServiceBinder extends Binder {
        /**
         * Runs on the caller's thread and only hands the card to the worker through submit.
         */
        public void submitCard(final Card card) {
            mUploaderThread.submit(card);
        }
    }
}
