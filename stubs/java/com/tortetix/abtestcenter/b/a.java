// Stand-in for the A/B test client's exception: the request can't be sent.
package com.tortetix.abtestcenter.b;

public class a extends Exception {
    public a(String message) {
        super(message);
    }
}
