package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.tortetix.gamesdk.GameSdkApi;
import com.tortetix.gamesdk.pay.PayService;

import org.robolectric.RuntimeEnvironment;

import standin.billing.PlayBillingStandIn;

/** Installs the Play billing stand-in as the device's Play billing service. */
public final class PlayBilling {
    private PlayBilling() {
    }

    /**
     * A new stand-in (unpaid, owning nothing), registered with Robolectric as the service Play's
     * bind intent reaches; PayService.init runs again so the SDK binds it and finishes setup.
     */
    public static PlayBillingStandIn connect() {
        Application app = RuntimeEnvironment.getApplication();
        PlayBillingStandIn standIn = new PlayBillingStandIn(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        // This class name must match the component name given to the binding map below, or the
        // resolved intent and the bound service would not line up.
        info.serviceInfo.name = PlayBillingStandIn.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), standIn);
        PayService.init(app, GameSdkApi.sBase64PublicKey);
        shadowOf(Looper.getMainLooper()).idle();
        return standIn;
    }
}
