/*
 * Feedback outcome: onSuccess carries nothing, and onFailure carries the exception that stopped
 * the request.
 */
package com.tortetix.gamesdk;

/**
 * Result of feedback.
 */
public interface FeedbackListener {
    void onSuccess();

    void onFailure(Exception e);
}
