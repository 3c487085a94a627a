// Stand-in for the buy-channel SDK's listener: hears the install's buy channel.
package com.jiubang.commerce.buychannel;

public interface e {
    void a(String buyChannel);
}
