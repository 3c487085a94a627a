// Stand-in for the plug-in updater's client parameters: the app's subclass adds its own; the user's origin is kept here.
package com.jiubang.commerce.dyload.update;

public abstract class AbsClientParams {
    private volatile String buyChannel;
    private volatile String userFrom;

    public void setUserFrom(String buyChannel, String userFrom) {
        this.buyChannel = buyChannel;
        this.userFrom = userFrom;
    }
}
