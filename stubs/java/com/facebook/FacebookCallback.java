// Stand-in for the Facebook SDK's result callback of a login, share or invite.
package com.facebook;

public interface FacebookCallback<R> {
    void onSuccess(R result);

    void onCancel();

    void onError(FacebookException error);
}
