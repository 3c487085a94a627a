/*
 * Two-outcome listener: success carries nothing, and failure carries the exception.
 */
package com.tortetix.gamesdk.pay.callback;

/**
 * Result of delivery: the server took the delivery, or why not.
 */
public interface DeliveryListener {
    void onSuccess();

    void onFailure(Exception e);
}
