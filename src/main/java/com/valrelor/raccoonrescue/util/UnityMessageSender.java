/*
 * A single-method contract, so a lambda or method reference can implement it.
 */
package com.valrelor.raccoonrescue.util;

/** Sends a message code with its arguments to a Unity object's method. */
public interface UnityMessageSender {
    void sendMessage2(String objName, String method, int what, int arg1, int arg2, String obj);
}
