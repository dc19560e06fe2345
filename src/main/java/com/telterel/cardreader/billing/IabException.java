/*
 * Stores an IabResult built from the code and message and uses its text as the exception message,
 * so a catch site can hand getResult straight to a listener, as queryInventoryAsync and
 * consumeAsync do.
 */
package com.telterel.cardreader.billing;

/**
 * Thrown by the blocking IabHelper calls when the billing service fails or answers something
 * unusable. It carries the IabResult an async call would have reported.
 */
public class IabException extends Exception {

    private final IabResult mResult;

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * Private, so every result is built from a code and a message through the public constructor.
     */
    private IabException(IabResult result) {
        super(result.toString());
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }
}
