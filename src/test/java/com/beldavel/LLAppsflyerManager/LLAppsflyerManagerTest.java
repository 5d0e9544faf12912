/*
 * Tests LLAppsflyerManager's static entry points against the SDK class, which writes one line per
 * call under the tag AppsFlyer, so most assertions compare those lines. Setup launches LLActivity
 * and puts the manager's static fields back to their first values by reflection. Conversion data
 * is delivered by fetching the listener the manager handed to init and calling it directly, as the
 * service would.
 */
package com.beldavel.LLAppsflyerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.LLActivityTest.Callback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LLAppsflyerManagerTest
{
    private LLActivity activity;

    /**
     * Opens a declared field, private ones included; for a static field the owner passed to get or
     * set is null.
     */
    private static Field field(Class<?> owner, String name) throws Exception
    {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The manager's state is static and outlives a test: each test starts from a new process's. */
    @Before
    public void launch() throws Exception
    {
        // The launched activity is where the cross-promo test later finds the store intent.
        activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        field(LLAppsflyerManager.class, "isAppsflyerInitCallbackSended").setBoolean(null, false);
        field(LLAppsflyerManager.class, "userConsent").setBoolean(null, false);
        // conversionData is an instance field, so it is cleared on the object held by the
        // manager's nested Singleton class.
        Object manager = field(Class.forName(LLAppsflyerManager.class.getName() + "$Singleton"), "instance").get(null);
        field(LLAppsflyerManager.class, "conversionData").set(manager, null);
    }

    /**
     * Collects the messages of the SDK's log lines in the order they were written.
     */
    private static List<String> sdkLog()
    {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void consentBeforeInitDecidesTrackingSettings()
    {
        // Without consent, init turns device tracking off and Android ID collection off; the null
        // callback must be accepted.
        LLAppsflyerManager.LLAppsflyerInit("key", true, null);
        assertTrue(sdkLog().containsAll(Arrays.asList("setDeviceTrackingDisabled true", "setCollectAndroidID false")));

        LLAppsflyerManager.LLAppsflyerSetUserConsent(true);
        // The log is cleared so the check sees only the second init's lines, where consent has
        // turned both settings the other way.
        ShadowLog.clear();
        LLAppsflyerManager.LLAppsflyerInit("key", true, null);
        assertTrue(sdkLog().containsAll(Arrays.asList("setDeviceTrackingDisabled false", "setCollectAndroidID true")));
    }

    @Test
    public void initStartsTrackingAndCallsBackOnceWithSuccess()
    {
        Callback first = new Callback();
        LLAppsflyerManager.LLAppsflyerInit("devKey", false, first);
        assertTrue(sdkLog().containsAll(Arrays.asList("setDebugLog false", "init devKey", "startTracking devKey")));
        // A non-empty key makes startTracking succeed, which reaches the callback as the int 1.
        assertEquals(Arrays.asList((Object) 1), first.got);

        Callback second = new Callback();
        // The sent flag is static and the first init set it, so a later init calls no callback,
        // not even the new one.
        LLAppsflyerManager.LLAppsflyerInit("devKey", false, second);
        assertEquals(Arrays.asList((Object) 1), first.got);
        assertTrue(second.got.isEmpty());
    }

    @Test
    public void initCallsBackWithFailureWhenTrackingFails()
    {
        Callback cb = new Callback();
        // The SDK fails startTracking for an empty key, which reaches the callback as 2.
        LLAppsflyerManager.LLAppsflyerInit("", false, cb);
        assertEquals(Arrays.asList((Object) 2), cb.got);
    }

    @Test
    public void richEventSendsTheNameValueMap()
    {
        // The count 2 pairs the first two names with the first two values in one map.
        LLAppsflyerManager.LLAppsflyerLogRichEvent("level_up", 2, new String[] {"level", "score"}, new String[] {"3", "120"});
        Map<String, Object> expected = new HashMap<String, Object>();
        expected.put("level", "3");
        expected.put("score", "120");
        assertEquals(Arrays.asList("trackEvent level_up " + expected), sdkLog());

        ShadowLog.clear();
        // A count of 0 with null names sends an empty map, and the lone value is left out.
        LLAppsflyerManager.LLAppsflyerLogRichEvent("start", 0, null, new String[] {"x"});
        assertEquals(Arrays.asList("trackEvent start {}"), sdkLog());
    }

    @Test
    public void purchaseIsValidatedWithPriceBeforeCurrency()
    {
        // The manager takes currency before price, and the SDK line shows them handed on the other
        // way round: price 0.99, currency USD.
        LLAppsflyerManager.LLAppsflyerLogPurchase("publicKey", "signature", "data", "USD", "0.99");
        assertEquals(Arrays.asList("validateAndTrackInAppPurchase price 0.99 currency USD"), sdkLog());
    }

    @Test
    public void crossPromoClickIsTrackedAndOpensTheStore()
    {
        // One name and one value become the map {source=menu}. Besides the tracking line, the
        // activity must start a view intent for the market page of that package.
        LLAppsflyerManager.LLAppsflyerTrackCrossPromoClick("com.other.game", "spring", new String[] {"source"}, new String[] {"menu"});
        assertEquals(Arrays.asList("trackAndOpenStore com.other.game spring {source=menu}"), sdkLog());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.other.game", store.getDataString());
    }

    @Test
    public void crossPromoShownIsTrackedAsAnImpression()
    {
        LLAppsflyerManager.LLApp("com.other.game", "spring");
        assertEquals(Arrays.asList("trackCrossPromoteImpression com.other.game spring"), sdkLog());
    }

    @Test
    public void userIdIsTheSdksAndStaysTheSame()
    {
        // The SDK makes one id per process on the first call, so both calls must match.
        String id = LLAppsflyerManager.LLAppsflyerGetUserID();
        assertNotNull(id);
        assertEquals(id, LLAppsflyerManager.LLAppsflyerGetUserID());
    }

    @Test
    public void campaignNameComesFromConversionData() throws Exception
    {
        // Before any conversion data arrives, the campaign name is null.
        assertNull(LLAppsflyerManager.LLAppsflyerGetCampaignName());
        LLAppsflyerManager.LLAppsflyerInit("key", false, null);
        // init with a null callback still registers the conversion listener. It is read back from
        // the SDK's private field so the test can deliver data as the service would.
        AppsFlyerConversionListener service = (AppsFlyerConversionListener) field(AppsFlyerLib.class, "conversionListener").get(AppsFlyerLib.getInstance());

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("media_source", "ads");
        service.onConversionDataSuccess(data);
        // Data without a campaign key leaves the name null.
        assertNull(LLAppsflyerManager.LLAppsflyerGetCampaignName());

        data.put("campaign", "winter");
        // The same map, now holding campaign, is delivered again, and the name becomes winter.
        service.onConversionDataSuccess(data);
        assertEquals("winter", LLAppsflyerManager.LLAppsflyerGetCampaignName());
    }
}
