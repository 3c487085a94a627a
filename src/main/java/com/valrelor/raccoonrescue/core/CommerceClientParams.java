/*
 * The constructor only runs the superclass's no-argument constructor and sets nothing itself.
 */
package com.valrelor.raccoonrescue.core;

import android.content.Context;

import com.jiubang.commerce.dyload.update.AbsClientParams;

/**
 * The commerce SDK's client parameters for this app. GameApplication sets the user's origin from
 * the buy channel; the app adds nothing else, so the Context is not kept.
 */
public class CommerceClientParams extends AbsClientParams {
    public CommerceClientParams(Context context) {
    }
}
