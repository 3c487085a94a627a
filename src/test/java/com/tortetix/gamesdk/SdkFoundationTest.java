/*
 * Robolectric tests for the SDK's supporting pieces: device info JSON, the log switch, statistics
 * and event records, behaviour without a context, manifest config, resource lookup by name and the
 * pay cache. Statistics records are read back from the "StatisticsManager" log through
 * records(protocol), so each send is checked by what was logged. Tests that null
 * GameSdkApi.sContext restore it in finally, because the steps after it need the context again.
 */
package com.tortetix.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.tortetix.gamesdk.common.bean.OrderInfo;
import com.tortetix.gamesdk.common.device.DeviceInfo;
import com.tortetix.gamesdk.common.util.ConfigReader;
import com.tortetix.gamesdk.event.EventReporter;
import com.tortetix.gamesdk.resource.ResourceHelper;
import com.tortetix.gamesdk.statistics.Statistics;
import com.tortetix.gamesdk.statistics.Statistics.StatEvent;
import com.tortetix.gamesdk.storage.PreferencesHelper;
import com.tortetix.gamesdk.util.PayCache;
import com.tortetix.http.ServicesLog;
import com.valrelor.raccoonrescue.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SdkFoundationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The statistics records sent under a protocol so far. */
    private static List<String> records(int protocol) {
        List<String> out = new ArrayList<>();
        for (String msg : TestSupport.logs("StatisticsManager")) {
            if (msg.startsWith(protocol + " ")) out.add(msg.substring(msg.indexOf(' ') + 1));
        }
        return out;
    }

    @Test
    public void deviceInfoIsJsonWithPackage() throws Exception {
        // Sets a known Android id so that both variants of getDeviceInfo can be checked against
        // the same values.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        for (boolean local : new boolean[] {true, false}) {
            JSONObject device = new JSONObject(GameSdkApi.getDeviceInfo(local));
            assertEquals("com.valrelor.raccoonrescue", device.getString("package"));
            assertEquals("1.0", device.getString("versionName"));
            assertEquals("a1b2c3", device.getString("androidId"));
        }
    }

    @Test
    public void enableLogSwitchesAllThreeLogs() {
        GameSdkApi.enableLog(true);
        SdkLogger.logDebug("on-sdk");
        ServicesLog.d("FoundationHttp", "on-http");
        Statistics.log(app, StatEvent.gp_pay_state, "1");
        // Counts the statistics debug lines written while logging was on, for comparison after it
        // is switched off.
        int statDebug = TestSupport.logs("UtilTool").size();
        GameSdkApi.enableLog(false);
        SdkLogger.logDebug("off-sdk");
        ServicesLog.d("FoundationHttp", "off-http");
        Statistics.log(app, StatEvent.gp_pay_state, "1");

        assertTrue(TestSupport.logs("GameSdk").stream().anyMatch(m -> m.endsWith("on-sdk")));
        assertFalse(TestSupport.logs("GameSdk").stream().anyMatch(m -> m.endsWith("off-sdk")));
        assertEquals(Collections.singletonList("on-http"), TestSupport.logs("FoundationHttp"));
        assertTrue(statDebug > 0);
        // No UtilTool line is added once logging is off.
        assertEquals(statDebug, TestSupport.logs("UtilTool").size());
        // Both records still reach the statistics SDK; only its debug line is switched.
        assertEquals(2, Collections.frequency(records(103), "gp_pay_state||1||"));
    }

    @Test
    public void keptEventsAreUploadedOnceTogether() {
        // Flushes any events already kept, so before counts only what was sent earlier.
        GameSdkApi.uploadEventData();
        int before = records(105).size();
        // Reported events are kept rather than sent; the count does not change until
        // uploadEventData.
        GameSdkApi.eventReport("level_start", Collections.singletonMap("level", "3"));
        GameSdkApi.eventReport("level_end", null);
        assertEquals(before, records(105).size());

        GameSdkApi.uploadEventData();
        // Both events go out in one upload, in report order, and a null map becomes "{}"; a second
        // upload adds nothing, so uploaded events are not kept.
        assertEquals(List.of("level_start||{\"level\":\"3\"}", "level_end||{}"),
                records(105).subList(before, records(105).size()));
        GameSdkApi.uploadEventData();
        assertEquals(before + 2, records(105).size());
    }

    @Test
    public void nullContextSendsNothingAndKeepsEvents() throws Exception {
        // Saved so that finally can put the shared context back.
        Context context = GameSdkApi.sContext;
        GameSdkApi.sContext = null;
        try {
            Statistics.log(null, StatEvent.dns_exce, "");
            EventReporter.report(null, "sku1", "j005", "1", "Gems", "");
            GameSdkApi.eventReport("before_init", null);
            GameSdkApi.uploadEventData();
            // Without a context, the statistics record and the event upload send nothing, and
            // device data still has model but no package.
            assertTrue(records(103).stream().noneMatch(r -> r.startsWith("dns_exce")));
            assertTrue(records(105).isEmpty());
            JSONObject device = DeviceInfo.getDeviceData(null);
            assertTrue(device.has("model") && !device.has("package"));
        } finally {
            GameSdkApi.sContext = context;
        }
        // With the context back, the event reported before it arrives in the next upload, so it
        // was kept rather than dropped.
        GameSdkApi.uploadEventData();
        assertTrue(records(105).contains("before_init||{}"));
        // The five-argument form writes the code and message as "code:message" in the third field:
        // 5001 and "verify fail" give "5001:verify fail".
        Statistics.log(context, StatEvent.gp_pay_check, "0", 5001, "verify fail");
        assertTrue(records(103).contains("gp_pay_check||0||5001:verify fail"));
    }

    @Test
    public void configReaderGivesEmptyForMissingMetaData() {
        // A live reference to the app's manifest meta-data, so the edits below are what
        // readAppConfig sees.
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // Entries are, in order, the client id, the secret and a third value checked by its
        // prefix.
        String[] config = ConfigReader.readAppConfig(app);
        assertEquals("raccoonrescue-client", config[0]);
        assertEquals("raccoonrescue-secret", config[1]);
        assertTrue(config[2].startsWith("MIGf"));

        metaData.remove("gomo_game_app_secret");
        // An integer client id comes back as its decimal string, and a missing secret comes back
        // empty.
        metaData.putInt("gomo_game_app_clientid", 12345);
        config = ConfigReader.readAppConfig(app);
        assertEquals("12345", config[0]);
        assertEquals("", config[1]);

        // With no meta-data at all, every entry is an empty string rather than null.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = null;
        assertEquals(List.of("", "", ""), List.of(ConfigReader.readAppConfig(app)));
    }

    @Test
    public void resourcesAreFoundByName() {
        ResourceHelper res = ResourceHelper.getInstance(app);
        // Names resolve to the generated R values; an unknown name gives "" for a string and 0 for
        // an id.
        assertEquals("Retry", res.getString("gomo_dialog_positive_button_text"));
        assertEquals(R.layout.gogame_patcher_dialog, res.getLayoutId("gogame_patcher_dialog"));
        assertEquals(R.style.PayLoadingDialog, res.getStyleId("PayLoadingDialog"));
        assertEquals(R.id.patchCode, res.getId("patchCode"));
        assertEquals("", res.getString("no_such_string"));
        assertEquals(0, res.getLayoutId("no_such_layout"));
    }

    @Test
    public void payCacheHoldsOnlyPendingOrders() {
        // Writes to the general preferences must not show up in the pay cache.
        PreferencesHelper.getInstance(app).putString("openid", "player-1");
        PreferencesHelper.getInstance(app).putBoolean("isRated", true);
        PayCache.getInstance(app).putString("incomplete_info_gems",
                OrderInfo.itemToJson(new OrderInfo("player-1", "gems", "", "order-1", false)));

        // Pending orders come from the pay cache, whose only key is the order entry written above.
        List<OrderInfo> pending = GameSdkApi.getIncompleteOrders();
        assertEquals(1, pending.size());
        assertEquals("order-1", pending.get(0).getCustomerOrderId());
        Map<String, ?> all = PayCache.getInstance(app).getAll();
        assertEquals(Collections.singleton("incomplete_info_gems"), all.keySet());

        // Removing the entry empties the list, and the open id held in the general preferences is
        // left untouched.
        PayCache.getInstance(app).remove("incomplete_info_gems");
        assertTrue(GameSdkApi.getIncompleteOrders().isEmpty());
        assertEquals("player-1", PreferencesHelper.getInstance(app).getString("openid", ""));
    }
}
