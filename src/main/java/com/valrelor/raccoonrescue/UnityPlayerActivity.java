/*
 * Hosts the Unity player view inside the activity's layout and forwards lifecycle, focus, memory,
 * configuration, key and touch events to it. Methods marked @Keep are kept through code shrinking
 * so they stay reachable by name. sendMessage2 packs four values into JSON for UnitySendMessage.
 * The splash methods delegate to a lazily created SplashScreen. The native ad methods share static
 * maps keyed by placement: FwAdInfo fills them, FwAdChoiceUrlClick and FwViewMore read them, and
 * FwClose clears them while adShowing records whether an ad is up.
 */
package com.valrelor.raccoonrescue;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.valrelor.raccoonrescue.ad.AdManager;
import com.valrelor.raccoonrescue.util.CryptoUtils;
import com.valrelor.raccoonrescue.core.GameHandler;
import com.valrelor.raccoonrescue.util.UnityMessageSender;
import com.facebook.ads.NativeAd;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlayerActivity extends Activity implements UnityMessageSender {
    protected UnityPlayer unityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // Opaque 32-bit window format for the player's surface.
        getWindow().setFormat(PixelFormat.RGBX_8888);

        // This subclass keeps quitting the player from ending the app's process.
        unityPlayer = new NonKillingPlayer(this);

        int count = unityPlayer.getChildCount();

        // Any SurfaceView children are kept out of the top z-order so that views in the activity
        // layout can draw above the game surface.
        for (int index = 0; index < count; index ++) {
            View child = unityPlayer.getChildAt(index);
            if (child instanceof SurfaceView) {
                SurfaceView surfaceView = (SurfaceView) child;
                surfaceView.setZOrderOnTop(false);
            }
        }

        setContentView(R.layout.activity_main);

        ViewGroup viewGroup = this.findViewById(R.id.unity_container);

        // The player sits inside unity_container, so other views in activity_main, such as the
        // banner host, share the screen with it.
        viewGroup.addView(unityPlayer);

        unityPlayer.requestFocus();
    }

    /**
     * A custom unity player that does not kill its process when it exits
     */
    static class NonKillingPlayer extends UnityPlayer {

        public NonKillingPlayer(ContextWrapper contextWrapper) {
            super(contextWrapper);
        }

        @Override
        protected void kill() {

        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Stores the new intent so getIntent returns it; the activity is not recreated.
        this.setIntent(intent);
    }

    @Override protected void onDestroy() {
        unityPlayer.quit();
        super.onDestroy();
    }

    @Override protected void onPause() {
        super.onPause();
        unityPlayer.pause();
    }

    @Override protected void onResume() {
        super.onResume();
        unityPlayer.resume();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
        unityPlayer.lowMemory();
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical trim level is passed on; milder levels are ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            unityPlayer.lowMemory();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        unityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        unityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE events go straight to Unity; all others take normal dispatch, which
        // reaches onKeyDown and onKeyUp below, and these forward them as well.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return unityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        return unityPlayer.injectEvent(event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        return unityPlayer.injectEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        return unityPlayer.injectEvent(event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        return unityPlayer.injectEvent(event);
    }

    /**
     * Each thread gets one reusable JSONObject; every call overwrites the same four keys, so
     * values from an earlier call do not linger.
     */
    private static ThreadLocal<JSONObject> jsonHolder = new ThreadLocal<JSONObject>() {
        @Override
        protected JSONObject initialValue() {
            return createJsonObject();
        }

        protected JSONObject createJsonObject() {
            return new JSONObject();
        }
    };
    @Override
    public void sendMessage2(String objName, String method, int what, int arg1, int arg2, String obj) {

        JSONObject jsonObject = UnityPlayerActivity.jsonHolder.get();
        try {
            jsonObject.put("what", what);
            jsonObject.put("arg1", arg1);
            jsonObject.put("arg2", arg2);
            // In org.json, putting a null value removes the key, so a null obj sends JSON with no
            // "extra" field.
            jsonObject.put("extra", obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON is serialized now, so reusing the object on the next call cannot change a
        // message already sent.
        UnityPlayer.UnitySendMessage(objName, method, jsonObject.toString());
    }

    @Keep
    public final void isHost() {
    }

    /**
     * This method and the two after it only forward to CryptoUtils and add no logic of their own.
     */
    @Keep
    public byte[] dt(byte[] bytes, String key) {
        return CryptoUtils.decrypt(bytes, key);
    }

    @Keep
    public String bths(byte[] bytes) {
        return CryptoUtils.bytesToHex(bytes);
    }

    @Keep
    public String sds(String str) {
        return CryptoUtils.decodeString(str);
    }

    protected SplashScreen splashScreen;
    /**
     * One SplashScreen is created on first use and reused afterwards; a show call while it is
     * visible is ignored.
     */
    public void showSplash(int layoutId) {
        if (splashScreen == null)
            splashScreen = new SplashScreen(this);
        splashScreen.show(layoutId);
    }

    @Keep
    public void readyToHideSplashScreen(float durationSeconds) {
        if (splashScreen != null)
            splashScreen.startProgress(durationSeconds);
    }

    @Keep
    public void hideSplashScreen() {
        if (splashScreen != null)
            splashScreen.hide();
        // In debug builds, hiding the splash also sends three GameHandler messages with code 4300.
        GameHandler handler = GameHandler.get(this);
        if (GameActivity.isDebug) {
            handler.send(4300, 6462, 0);
            handler.send(4300, 6640, 0);
            handler.send(4300, 6641, 0);
        }
    }

    public static boolean showRate = false;
    @Keep
    public boolean IsShowRate() {
        return showRate;
    }

    /**
     * These static fields are shared across all instances and keyed by ad placement.
     */
    public static boolean adShowing = false;
    public static final HashMap<Integer, NativeAd> nativeAds = new HashMap<>();
    public static final HashMap<Integer, FrameLayout> adContainers = new HashMap<>();
    public static final HashMap<Integer, String> adChoiceUrls = new HashMap<>();
    @Keep
    public String FwAdInfo(int placement) {
        // A show request is made first; then any NativeAd already stored for the placement is
        // taken out, so each stored ad is used at most once. With no stored ad, "{}" is returned.
        AdManager.getInstance(this).showAd(placement, 0);
        NativeAd ad = nativeAds.remove(placement);
        JSONObject jsonObject = new JSONObject();
        if (ad != null) {
            try {
                // The ad is unregistered from any earlier view before being bound to the new
                // container.
                ad.unregisterView();
                jsonObject.put("title", ad.getAdTitle());
                jsonObject.put("body", ad.getAdBody());
                NativeAd.Image icon = ad.getAdIcon();
                if (icon != null)
                    jsonObject.put("icon", icon.getUrl());
                NativeAd.Image adChoicesIcon = ad.getAdChoicesIcon();
                if (adChoicesIcon != null) {
                    String url = adChoicesIcon.getUrl();
                    jsonObject.put("adChoice", url);
                    adChoiceUrls.put(placement, url);
                }
                // The container is created with the application context and is not attached to the
                // screen here; clicks reach it only through FwViewMore.
                FrameLayout container = new FrameLayout(getApplication());
                adContainers.put(placement, container);
                ad.registerViewForInteraction(container);
                // While adShowing is true, AdMessageHandler skips show requests with code 4301.
                adShowing = true;
                GameHandler handler = GameHandler.get(this);
                handler.send(19, 6461, 0);
                handler.send(19, 6465, 0);
            } catch (JSONException e) {
            }
        }
        return jsonObject.toString();
    }

    @Keep
    public void FwAdChoiceUrlClick(int placement) {
        String url = adChoiceUrls.get(placement);
        // Without a stored ad-choices URL for the placement, the call does nothing.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    @Keep
    public void FwViewMore(int placement) {
        final FrameLayout container = adContainers.get(placement);
        if (container != null) {
            // The click is posted to the UI thread because these entry points may be called from
            // another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    container.performClick();
                }
            });
        }
    }

    @Keep
    public void FwClose(int placement) {
        // The NativeAd was already removed in FwAdInfo; this drops the rest of the placement's
        // state and clears the showing flag.
        adContainers.remove(placement);
        adChoiceUrls.remove(placement);
        adShowing = false;
        GameHandler handler = GameHandler.get(this);
        handler.send(4300, placement, 0);
    }
}
