/*
 * Hosts the Unity game and connects it to native ads, login and payment. onCreate builds one
 * GameHandler around the AdManager, and every later event goes through that handler as integer
 * messages: pause, resume, the @Keep send and post methods, and payment results. The handler must
 * therefore exist before any of these run. pay needs the openId that the background guest login
 * fills in. It hands the purchase to the game SDK, whose result comes back through
 * onActivityResult under request code 4369.
 */
package com.valrelor.raccoonrescue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.widget.Toast;

import com.valrelor.raccoonrescue.ad.AdMessageHandler;
import com.valrelor.raccoonrescue.billing.ProductIds;
import com.valrelor.raccoonrescue.core.AdManager;
import com.valrelor.raccoonrescue.core.GameHandler;
import com.tortetix.gamesdk.GameSdkApi;
import com.tortetix.gamesdk.common.bean.GomoUser;
import com.tortetix.gamesdk.common.bean.OrderInfo;
import com.tortetix.gamesdk.pay.callback.IPayListener;
import com.tortetix.gamesdk.pay.core.PayResult;
import com.unity3d.player.UnityPlayer;

public class GameActivity extends UnityPlayerActivity {

  public static boolean isDebug = false;
  AdManager adManager;
  GameHandler handler;
  protected String openId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // adManager is built first because GameHandler.create takes it; initAds then registers
    // AdMessageHandler on it with the range 4300 to 4400.
    adManager = new AdManager(this, this);

    // Create game handler.
    handler = GameHandler.create(this, adManager);

    // Init ads.
    initAds();

    // Show splash layout.
    showSplash(R.layout.splash);

    // Login.
    loadGuestUser();
  }

  /**
   * Login runs on TaskExecutor, so openId stays null until it returns, and pay checks for that.
   */
  private void loadGuestUser() {
    TaskExecutor.INSTANCE.execute(new Runnable() {
      @Override
      public void run() {
        GomoUser user = GameSdkApi.guestLogin();
        openId = user.getOpenId();
      }
    });
  }

  @Override
  protected void onPause() {
    super.onPause();
    handler.sendEmptyMessage(12);
  }

  @Override
  protected void onResume() {
    super.onResume();
    handler.sendEmptyMessage(13);
  }

  @Keep
  public void sendMessage(int which, int what, int arg) {
    handler.send(which, what, arg);
  }

  @Keep
  public void sendMessage(int which, int what, int arg, Object obj) {
    handler.send(which, what, arg, obj);
  }

  @Keep
  public void postMessage(int which, int what, int arg, long delayMillis) {
    handler.sendDelayed(which, what, arg, delayMillis);
  }

  @Keep
  public void postMessage(int which, int what, int arg, Object obj, long delayMillis) {
    handler.sendDelayed(which, what, arg, obj, delayMillis);
  }

  @Keep
  public void pay(final int itemIndex) {
    // Without an openId, the call only restarts guest login and no purchase is started, so the
    // player has to ask again once login has finished.
    if (!TextUtils.isEmpty(openId)) {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
      // Ownership of no-ads is kept in the default shared preferences, not in the application's
      // "BubbleShooter" file.
      boolean noAdsOwned = prefs.getBoolean("IS_NO_ADS", false);
      // Only index 1 is refused when IS_NO_ADS is set: it shows the toast and never reaches the
      // SDK. Index 0, which also grants no-ads on success, still goes through to payment.
      if (itemIndex == 1 && noAdsOwned) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(GameActivity.this,
                "You already own this item", Toast.LENGTH_SHORT).show();
          }
        });
      } else {
        // itemIndex selects the product from ProductIds.skus, and 4369 is the request code that
        // onActivityResult matches.
        GameSdkApi.pay(this, openId,
            ProductIds.skus[itemIndex], 4369,
            "", new IPayListener() {

              @Override
              public void onOrderSuccess(OrderInfo orderInfo) {
              }

              @Override
              public void onPaySuccess(OrderInfo orderInfo) {
                // Items 0 and 1 store the no-ads flag, send two messages under 19 and empty the
                // native ad collections. Every successful item, these two included, then reports
                // its index under 20/4005.
                if (itemIndex == 0 || itemIndex == 1) {
                  prefs.edit()
                      .putBoolean("IS_NO_ADS", true)
                      .apply();
                  handler.send(19, 6461, 0);
                  handler.send(19, 6465, 0);
                  nativeAds.clear();
                  adChoiceUrls.clear();
                  adContainers.clear();
                }
                handler.send(20, 4005, itemIndex, "");
              }

              @Override
              public void onPayFailure(OrderInfo orderInfo, PayResult payResult) {
              }
            });
      }
    } else {
      loadGuestUser();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case 4369:
        try {
          GameSdkApi.payResultHandler(requestCode, resultCode, data);
        } catch (Exception e) {
        }
        break;
      default:
        break;
    }
  }

  private void initAds() {
    adManager.register(new AdMessageHandler(), 4300, 4400);
  }

  @Override
  protected void onDestroy() {
    adManager.release();
    GameHandler.destroy(this);
    super.onDestroy();
  }
}
