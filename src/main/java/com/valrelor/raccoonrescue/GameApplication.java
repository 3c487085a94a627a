/*
 * Sets up process-wide services and registers itself as the GameHandler callback, so buy-channel
 * updates (17) and advertising IDs (18) come back to handleMessage. onCreate runs the short setup
 * inline. It starts background threads to rewrite the "BubbleShooter" preferences, to fetch the
 * advertising ID and to finish ad and buy-channel setup. Threads that touch the stored channel
 * share lock. The static flags sdkInitialized, prefsChecked and advertisingId record progress, and
 * upload19Statistics polls them until they are ready.
 */
package com.valrelor.raccoonrescue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.raccoonrescue.abtest.AbTestConfig;
import com.valrelor.raccoonrescue.ad.AdManager;
import com.valrelor.raccoonrescue.core.CommerceClientParams;
import com.valrelor.raccoonrescue.core.DeviceUtil;
import com.valrelor.raccoonrescue.core.GameHandler;
import com.valrelor.raccoonrescue.daemon.Service2;
import com.valrelor.raccoonrescue.statistics.StatisticsUploader;
import com.gau.go.gostaticsdk.StatisticsManager;
import com.tortetix.gamesdk.GameSdkApi;
import com.tortetix.http.ServicesLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.jb.ga0.commerce.util.LogUtils;
import com.jiubang.commerce.buychannel.BuyChannelApi;
import com.jiubang.commerce.buychannel.BuySdkInitParams;
import com.jiubang.commerce.dyload.update.AbsClientParams;
import com.jiubang.commerce.utils.ProcessUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class GameApplication extends MultiDexApplication implements Handler.Callback {

  /**
   * Turned on in onCreate only when a "gamesdk" directory exists on external storage; it gates all
   * debug logging.
   */
  private static boolean isDebug = false;
  /**
   * Holds "new_user" as it was before loadSharedPreferences clears it, so it stays true through
   * the whole first run; it is false until that thread finishes.
   */
  private static boolean newUser;
  private static boolean prefsChecked;
  private static Context appContext;
  private static Handler mainHandler = new Handler(Looper.getMainLooper());

  // BuyChannel constants.
  private static final String BUY_CHANNEL_KEY = "buy_channel";
  private static final String ASSEMBLE_BUY_CHANNEL_KEY = "assemble_buy_channel_sdk";
  /**
   * Shared by updateBuyChannel, loadSharedPreferences and getBuyChannel; it is null until one of
   * them sets it.
   */
  private static String buyChannel;

  public static boolean sdkInitialized;
  private String packageName;
  private int abTestId;

  /**
   * Serializes the threads that read or write the buy channel in the "BubbleShooter" preferences.
   */
  private Object lock = new Object();
  /**
   * The "UNABLE-TO-RETRIEVE" value also marks the ID as not yet known; hasAdvertisingId and
   * isValidAdvertisingId compare against it ignoring case.
   */
  public static String advertisingId = "UNABLE-TO-RETRIEVE";
  /**
   * Becomes true once a fetch thread finishes, even if it came back with the marker.
   */
  private static boolean adIdRetrieved;

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case 17:
        updateBuyChannel((String) msg.obj);
        break;
      case 18:
        AdManager.setGoogleAdId(this, (String) msg.obj);
        break;
    }
    return true;
  }

  private void updateBuyChannel(String buyChannel) {
    if (isDebug) {
      Log.d("GameApplication",
          "GameApplication.updateBuyChannel: " + GameApplication.buyChannel + " -> " + buyChannel);
    }
    // Config is applied for every non-empty channel, "buychannel-none" included, but only a real
    // channel that differs from the current one is stored. For example, "unknown_buychannel"
    // becomes "buychannel-none" in the listener, reapplies the config and saves nothing.
    if (!TextUtils.isEmpty(buyChannel)) {
      AbTestConfig.applyGameFlagConfig(getAppContext(), buyChannel);
      AbTestConfig.applyRatingConfig(getAppContext(), buyChannel);
      AbTestConfig.loadVideoIdConfig(getAppContext(), buyChannel);
      AbTestConfig.loadVideoChoiceConfig(getAppContext(), buyChannel);
      com.jiubang.game.floatwindowad.a_2.a(buyChannel);
      if (!buyChannel.equals("buychannel-none")) {
        if (!buyChannel.equals(GameApplication.buyChannel)) {
          // The static field is set before the write thread starts, so a later
          // loadSharedPreferences keeps this value instead of the stored one.
          GameApplication.buyChannel = buyChannel;
          new Thread() {
            @Override
            public void run() {
              synchronized (lock) {
                SharedPreferences prefs = getSharedPreferences("BubbleShooter", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(BUY_CHANNEL_KEY, GameApplication.buyChannel);
                editor.apply();
              }
            }
          }.start();
        }
      }
    }
  }

  public static Context getAppContext() {
    return GameApplication.appContext;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // MultiDex is installed before any secondary-dex class is touched, so it comes first. The
    // daemon gets its config before the call that receives the base context.
    MultiDex.install(this);
    com.jiubang.commerce.daemon.a_2.a().a(buildDaemonConfig());
    com.jiubang.commerce.daemon.a_2.a().a(base);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created first because fetchAdvertisingIdAsync and the buy-channel listener look up or
    // dispatch to GameHandler.
    GameHandler.create(this, this);

    // Init log.
    File file = new File(Environment.getExternalStorageDirectory() + "/gamesdk");
    if (file.exists()) {
      isDebug = true;
      LogUtils.setShowLog(true);
      ServicesLog.enable(true);
      com.tortetix.abtestcenter.a_2.a(true);
    }

    // Init GameApplication.
    packageName = getPackageName();
    // packageName and appContext have to be set here, before initStatistics and initBuyChannelSdk,
    // which both read them.
    appContext = getApplicationContext();

    // Init Statistical SDK.
    initStatistics();

    // Init BuyChannel SDK.
    initBuyChannelSdk();

    if (isDebug) {
      Log.d("GameApplication", "GameApplication.onCreate "
          + this
          + " package=" + packageName
          + " isMainProcess=" + DeviceUtil.isMainProcess(appContext));
    }

    // Started after initBuyChannelSdk has already read "new_user" and the assemble flag, so that
    // method sees the values from before this thread rewrites them.
    loadSharedPreferences();

    // Get AdvertisingId.
    fetchAdvertisingIdAsync(this);

    // Background thread for the remaining SDK setup.
    startBackgroundInit();

    // Init game sdk.
    initGameSdk(this);

    // Only the process whose name equals the package name tracks foreground time; other processes
    // such as ":process2" skip it.
    if (getPackageName().equals(ProcessUtil.getCurrentProcessName(this))) {
      registerActivityLifecycleCallbacks(new ForegroundTracker());
    }
  }

  private void initGameSdk(Application application) {
    try {
      GameSdkApi.init(application);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  class ForegroundTracker extends com.tortetix.gamesdk.ActivityLifecycleTracker {

    private long foregroundTime;
    private long backgroundTime;

    @Override
    protected void onForeground() {
      foregroundTime = System.currentTimeMillis();
      ServicesLog.d("GameApplication", "appRunningForeground");
      if (backgroundTime != 0) {
        long leftTime = System.currentTimeMillis() -  backgroundTime;
        ServicesLog.d("GameApplication", "leftTime = " + leftTime);
        backgroundTime = 0;
        // Only an absence over 30000 ms sends the message: away 45000 ms sends 4301/6463, away
        // 20000 ms sends nothing. backgroundTime is reset either way, so a repeated onForeground
        // does not resend.
        if (leftTime > 30 * 1000) {
          if (UnityPlayer.currentActivity != null) {
            GameHandler gh = GameHandler.get(UnityPlayer.currentActivity);
            if (gh != null) {
              gh.send(4301, 6463, 6463);
            }
          }
        }
      }
    }

    @Override
    protected void onBackground() {
      long spendTime = System.currentTimeMillis() - foregroundTime;
      backgroundTime = System.currentTimeMillis();
      // The foreground stretch, in milliseconds, is uploaded as "bs_level_time".
      if (spendTime > 0) {
        StatisticsUploader.getInstance(GameApplication.this).upload101Statistics("bs_level_time", "",
            spendTime + "", 0, true);
      }
      ServicesLog.d("GameApplication", "appRunningBackground");
    }
  }

  public void initBuyChannelListener() {
    // Runs on the background init thread; params take the current channel bean's values now and
    // again on every channel update.
    final AbsClientParams params = new CommerceClientParams(this);
    com.jiubang.commerce.buychannel.a.c.a buyChannelBean = BuyChannelApi.getBuyChannelBean(this);
    params.setUserFrom(buyChannelBean.d(), buyChannelBean.a() + "");
    BuyChannelApi.registerBuyChannelListener(this, new com.jiubang.commerce.buychannel.e() {

      @Override
      public void a(String channel) {
        LogUtils.i("GameApplication", "[DemoApplication::onBuyChannelUpdate]"
            + " buyChannel:" + channel);
        com.jiubang.commerce.buychannel.a.c.a buyChannelBean = BuyChannelApi.getBuyChannelBean(GameApplication.this);
        params.setUserFrom(buyChannelBean.d(), buyChannelBean.a() + "");
      }
    });
  }

  /**
   * Pairs a config for the main process (Service1, Receiver1) with one for the ":process2" process
   * (Service2, Receiver2), naming classes by canonical name.
   */
  private com.jiubang.commerce.daemon.b_2 buildDaemonConfig() {
    com.jiubang.commerce.daemon.b_2.a mainProcessConfig = new com.jiubang.commerce.daemon.b_2.a(
        getPackageName(),
        com.valrelor.raccoonrescue.daemon.Service1.class.getCanonicalName(),
        com.valrelor.raccoonrescue.daemon.Receiver1.class.getCanonicalName());

    com.jiubang.commerce.daemon.b_2.a remoteProcessConfig = new com.jiubang.commerce.daemon.b_2.a(getPackageName() + ":process2",
        Service2.class.getCanonicalName(),
        com.valrelor.raccoonrescue.daemon.Receiver2.class.getCanonicalName());
    return new com.jiubang.commerce.daemon.b_2(mainProcessConfig, remoteProcessConfig);
  }

  public static boolean hasAdvertisingId() {
    return !advertisingId.equalsIgnoreCase("UNABLE-TO-RETRIEVE");
  }

  /**
   * Does nothing if an ID is already known. Otherwise the blocking lookup runs on a new thread,
   * and a valid result reaches handleMessage as message 18.
   */
  private static void fetchAdvertisingIdAsync(final Context context) {
    if (!hasAdvertisingId()) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          GameApplication.advertisingId = getAdvertisingId(context);
          adIdRetrieved = true;
          if (isDebug) {
            Log.d("GameApplication",
                "GameApplication.getGoogleAdvertisingIdAsync: " + advertisingId
                    + " context=" + context);
          }
          if (isValidAdvertisingId(advertisingId)) {
            GameHandler handler = GameHandler.get(context);
            if (handler != null) {
              handler.send(18, advertisingId);
            }
          }
        }
      }).start();
    }
  }

  /**
   * Blocks, so it is called off the main thread; an empty ID or any Throwable yields the marker.
   */
  public static String getAdvertisingId(Context context) {
    if (hasAdvertisingId()) {
      return advertisingId;
    }

    try {
      AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
      if (adInfo != null) {
        String id = adInfo.getId();
        return TextUtils.isEmpty(id) ? "UNABLE-TO-RETRIEVE" : id;
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return "UNABLE-TO-RETRIEVE";
  }

  /**
   * Unlike hasAdvertisingId, this also rejects null and empty strings.
   */
  public static boolean isValidAdvertisingId(String id) {
    return !TextUtils.isEmpty(id) && !"UNABLE-TO-RETRIEVE".equalsIgnoreCase(id);
  }

  private void initStatistics() {
    StatisticsManager.initBasicInfo(packageName, "200", "0",
        "com.gomogame.bubbleshooter.puzzle.pandapop.fox.staticsdkprovider");
    StatisticsManager.getInstance(appContext).enableLog(true);
    // Marks the statistics SDK ready, which upload19Statistics waits for.
    sdkInitialized = true;
  }

  public void initBuyChannelSdk() {
    if (DeviceUtil.isMainProcess(appContext)) {
      SharedPreferences prefs = getSharedPreferences("BubbleShooter", MODE_PRIVATE);
      final boolean newUser = prefs.getBoolean("new_user", true);
      boolean isBuyChannelSdkAssemble = prefs.getBoolean(ASSEMBLE_BUY_CHANNEL_KEY, false);
      String buyChannel = prefs.getString(BUY_CHANNEL_KEY, "buychannel-none");
      final int abTestId = prefs.getInt("abtest_id", -1);

      Resources resources = getAppContext().getResources();
      BuySdkInitParams.Builder builder = new BuySdkInitParams.Builder(
          "200",
          1059,
          resources.getString(R.string.cfg_commerce_cid),
          new BuySdkInitParams.IProtocal19Handler() {
            @Override
            public void uploadProtocal19() {
              StatisticsUploader.getInstance(getAppContext()).uploadProtocol19(newUser, abTestId);
            }
          },
          false,
          resources.getString(R.string.cfg_commerce_ad_request_product_key),
          resources.getString(R.string.cfg_commerce_ad_request_access_key));

      // A returning user whose preferences lack the assemble marker is flagged as an old user
      // without the SDK and given the stored channel, or "buychannel-none" if none was saved. A
      // fresh install, where new_user defaults to true, skips both.
      if (!isBuyChannelSdkAssemble && !newUser) {
        builder.isOldUserWithoutSdk(true);
        builder.oldBuyChannel(buyChannel);
      }
      BuyChannelApi.init(this, builder.build());
      BuyChannelApi.registerBuyChannelListener(this, new com.jiubang.commerce.buychannel.e() {

        @Override
        public void a(String channel) {
          // The SDK's unknown value is mapped to the app's own "buychannel-none" before it reaches
          // updateBuyChannel as message 17.
          if (channel.equals("unknown_buychannel")) {
            channel = "buychannel-none";
          }
          GameHandler.dispatch(17, 0, 0, channel);
        }
      });
    }
  }

  /**
   * mainHandler is bound to the main looper, so posted work runs on the UI thread from any caller.
   */
  public static void postToMain(Runnable r) {
    mainHandler.post(r);
  }

  public static void postToMainDelayed(Runnable r, long delayMillis) {
    mainHandler.postDelayed(r, delayMillis);
  }

  private void startBackgroundInit() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        initStatisticsSdk();
        if (isDebug) {
          Log.d("GameApplication", "initStaticsSDK done.");
        }
        AdManager.init(appContext);
        initBuyChannelListener();
        // The stored channel is read under the lock, so it cannot interleave with
        // updateBuyChannel's write; a missing channel gives "" here rather than "buychannel-none".
        synchronized (lock) {
          SharedPreferences prefs = getSharedPreferences("BubbleShooter", MODE_PRIVATE);
          String buyChannel = prefs.getString(BUY_CHANNEL_KEY, "");
          com.jiubang.game.floatwindowad.a_2.a(false);
          com.jiubang.game.floatwindowad.a_2.b(false);
          com.jiubang.game.floatwindowad.a_2.a().a(appContext, buyChannel);
        }
      }
    }).start();
  }

  public void initStatisticsSdk() {
    if (DeviceUtil.shouldInitStatistics(appContext)) {
    }
  }

  public static boolean isNewUser() {
    return GameApplication.newUser;
  }

  public static void clearNewUser() {
    GameApplication.newUser = false;
  }

  private void loadSharedPreferences() {
    new Thread() {
      @Override
      public void run() {
        synchronized (lock) {
          // prefsChecked makes the body run once per process.
          if (!prefsChecked) {
            SharedPreferences prefs = getSharedPreferences("BubbleShooter", MODE_PRIVATE);
            newUser = prefs.getBoolean("new_user", true);
            // Writing the marker means that from the next launch, initBuyChannelSdk no longer
            // treats this user as old without the SDK.
            if (newUser || !prefs.contains(ASSEMBLE_BUY_CHANNEL_KEY)) {
              SharedPreferences.Editor editor = prefs.edit();
              editor.putBoolean("new_user", false);
              editor.putBoolean(ASSEMBLE_BUY_CHANNEL_KEY, true);
              editor.apply();
            }
            abTestId = prefs.getInt("abtest_id", -1);
            // A channel that updateBuyChannel already set is newer than the stored one.
            if (buyChannel == null)
              buyChannel = prefs.getString(BUY_CHANNEL_KEY, "buychannel-none");
            prefsChecked = true;
            // Posts to the main thread, so the config calls run there after the lock is released.
            applyBuyChannel();
          }
        }
        if (isDebug) {
          Log.d("GameApplication", "checkSharedPreferences:"
              + " newUser=" + newUser
              + " abTestId=" + abTestId
              + " buyChannel=" + buyChannel);
        }
      }
    }.start();
  }

  private void applyBuyChannel() {
    postToMain(new Runnable() {
      @Override
      public void run() {
        AbTestConfig.applyGameFlagConfig(getAppContext(), buyChannel);
        AbTestConfig.applyRatingConfig(getAppContext(), buyChannel);
        AbTestConfig.loadVideoIdConfig(getAppContext(), buyChannel);
        AbTestConfig.loadVideoChoiceConfig(getAppContext(), buyChannel);
      }
    });
  }

  public static String getBuyChannel() {
    return buyChannel;
  }

  public static void upload19Statistics(final Context context, final String src) {
    // A new fetch starts only when an earlier one finished without an ID; while the first is still
    // running, adIdRetrieved is false.
    if (adIdRetrieved && !hasAdvertisingId()) {
      fetchAdvertisingIdAsync(context);
    }

    // Waits up to 30 seconds for the ad id and SDK setup, then uploads anyway.
    final long startTime = SystemClock.elapsedRealtime();
    // Checks at about 0, 5, 10 and so on up to 30 seconds; if the ID never arrives, the first
    // check past 30000 ms uploads, roughly 30 to 35 seconds in.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        long spend = SystemClock.elapsedRealtime() - startTime;
        if (spend > 30000
            || (hasAdvertisingId() && sdkInitialized && prefsChecked)) {
          if (isDebug) {
            Log.d("GameApplication",
                "GameApplication.upload19Statistics: id=" + advertisingId
                    + " src=" + src
                    + " context=" + context);
          }

          // Passes -1 where initBuyChannelSdk's callback passes the stored abtest_id. After a
          // timeout, newUser may still be false if prefsChecked never became true.
          StatisticsUploader.getInstance(context).uploadProtocol19(newUser, -1);
        } else {
          mainHandler.postDelayed(this, 5000);
        }
      }
    });
  }
}
