/*
 * Callback that GameSdkApi.getConfigs passes to HttpApi.fetchConfig: it gets a config string on
 * success, or a code and message on failure.
 */
package com.tortetix.gamesdk;

public interface ConfigCallback {
    void onSuccess(String config);
    void onFailure(int code, String msg);
}
