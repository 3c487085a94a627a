package com.valrelor.raccoonrescue.daemon;

/** Keep-alive service of the daemon's second process, the same service as Service1's. */
public class Service2 extends Service1 {
}
