/*
 * An immutable pair of response code and message; success is decided by the code alone, so a code
 * of 0 counts as success whatever the message says.
 */
package com.tortetix.gamesdk.pay.core;

/**
 * A billing response code (0 is success; Play's codes are 1 to 8, the SDK's own are negative or
 * 5000 and up) with its message.
 */
public class PayResult {
    private final int response;
    private final String message;

    public PayResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    /**
     * Any nonzero code, the SDK's negative ones included, is a failure.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "PayResult: " + response + " " + message;
    }
}
