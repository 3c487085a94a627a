// Stand-in for the buy-channel SDK's setup: the app's id, its protocol-19 uploader and an old user's channel.
package com.jiubang.commerce.buychannel;

public class BuySdkInitParams {
    final Integer id;
    final IProtocal19Handler protocol19Handler;
    final String oldBuyChannel;

    private BuySdkInitParams(Builder b) {
        id = b.id;
        protocol19Handler = b.handler;
        oldBuyChannel = b.oldUserWithoutSdk ? b.oldBuyChannel : null;
    }

    /** Uploads the app's protocol-19 record when the SDK asks. */
    public interface IProtocal19Handler {
        void uploadProtocal19();
    }

    public static class Builder {
        private final Integer id;
        private final IProtocal19Handler handler;
        private boolean oldUserWithoutSdk;
        private String oldBuyChannel;

        public Builder(String productId, Integer id, String cid, IProtocal19Handler handler,
                boolean testServer, String productKey, String accessKey) {
            this.id = id;
            this.handler = handler;
        }

        public Builder isOldUserWithoutSdk(boolean old) {
            oldUserWithoutSdk = old;
            return this;
        }

        public Builder oldBuyChannel(String channel) {
            oldBuyChannel = channel;
            return this;
        }

        public BuySdkInitParams build() {
            return new BuySdkInitParams(this);
        }
    }
}
