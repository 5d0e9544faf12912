/*
 * Stand-in for the AppsFlyer Android SDK (5.x API). The SDK served on Maven Central loads
 * protected code at run time that the JVM cannot run, and its attribution service is an ad
 * service that is not reachable here, so only the members that LLAppsflyerManager calls are
 * kept, written from their callers.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.Random;

/**
 * One instance. Every call writes one line to Android's log (tag "AppsFlyer") with what it was
 * handed. Conversion data arrives only when something hands it to the kept conversion listener,
 * as the service would.
 */
public class AppsFlyerLib
{
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private static String appsFlyerUID = null;

    private AppsFlyerConversionListener conversionListener;
    private AppsFlyerInAppPurchaseValidatorListener validatorListener;

    public static AppsFlyerLib getInstance()
    {
        return instance;
    }

    public void setDebugLog(boolean debugLog)
    {
        Log.i(TAG, "setDebugLog " + debugLog);
    }

    public void setDeviceTrackingDisabled(boolean disabled)
    {
        Log.i(TAG, "setDeviceTrackingDisabled " + disabled);
    }

    public void setCollectAndroidID(boolean collect)
    {
        Log.i(TAG, "setCollectAndroidID " + collect);
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context)
    {
        Log.i(TAG, "init " + devKey);
        conversionListener = listener;
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener)
    {
        Log.i(TAG, "registerValidatorListener");
        validatorListener = listener;
    }

    /**
     * Success for a non-empty dev key, failure for a null or empty one.
     */
    public void startTracking(Context context, String devKey, AppsFlyerTrackingRequestListener listener)
    {
        Log.i(TAG, "startTracking " + devKey);
        if (devKey != null && !devKey.isEmpty()) {
            listener.onTrackingRequestSuccess();
        } else {
            listener.onTrackingRequestFailure("no dev key");
        }
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues)
    {
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues);
    }

    /**
     * There is no validation service, so the kept validator listener always gets a failure.
     */
    public void validateAndTrackInAppPurchase(Context context, String publicKey, String signature, String purchaseData, String price, String currency, Map<String, String> additionalParameters)
    {
        Log.i(TAG, "validateAndTrackInAppPurchase price " + price + " currency " + currency);
        if (validatorListener != null) {
            validatorListener.onValidateInAppFailure("no validation service");
        }
    }

    /**
     * One id per process, made from the time and a random number on the first call.
     */
    public String getAppsFlyerUID(Context context)
    {
        if (appsFlyerUID == null) {
            appsFlyerUID = Long.toHexString(System.currentTimeMillis()) + "-" + Long.toHexString(new Random().nextLong());
        }
        Log.i(TAG, "getAppsFlyerUID " + appsFlyerUID);
        return appsFlyerUID;
    }
}
