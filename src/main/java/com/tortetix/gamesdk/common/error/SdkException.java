/*
 * Checked, message-only exception, so callers must catch or declare it.
 */
package com.tortetix.gamesdk.common.error;

/**
 * Checked exception for SDK calls that cannot go on, e.g. an invalid token.
 */
public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
