/*
 * Builds a PayResult from the code and message, which getResult returns; the message also becomes
 * the exception's own message.
 */
package com.tortetix.gamesdk.pay.core;

/**
 * A billing call that failed, with its PayResult.
 */
public class PayException extends Exception {
    private final PayResult result;

    public PayException(int response, String message) {
        super(message);
        result = new PayResult(response, message);
    }

    public PayResult getResult() {
        return result;
    }
}
