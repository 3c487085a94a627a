// Stand-in for the buy-channel SDK's channel record.
package com.jiubang.commerce.buychannel.a.c;

public class a {
    private final String channel;
    private final Integer id;

    public a(String channel, Integer id) {
        this.channel = channel;
        this.id = id;
    }

    /** The buy channel. */
    public String d() {
        return channel;
    }

    /** The id the SDK was set up with. */
    public Integer a() {
        return id;
    }
}
