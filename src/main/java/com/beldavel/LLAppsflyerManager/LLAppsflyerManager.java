/*
 * Exposes AppsFlyer tracking to outside callers through static methods, each of which forwards to
 * a single lazily created instance. Consent has to be set before LLAppsflyerInit, since initialize
 * reads it once to switch device tracking and Android ID collection on or off. Initialization
 * registers a conversion listener that stores the latest conversion data for getCampaignName, and
 * a start-tracking listener that reports the outcome to the caller's callback. Every SDK call uses
 * the activity that LLActivity last created, so that activity must already exist.
 */
package com.beldavel.LLAppsflyerManager;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerTrackingRequestListener;
import com.appsflyer.share.CrossPromotionHelper;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;

import java.util.HashMap;
import java.util.Map;

public class LLAppsflyerManager {

    private static final String TAG = LLAppsflyerManager.class.getSimpleName();
    private static final String CAMPAIGN = "campaign";
    /**
     * Null until the first successful conversion callback, then replaced by each later one.
     */
    private Map<String, Object> conversionData;
    /**
     * Static and read only in initialize, so a change made after init does not alter the SDK
     * settings made there.
     */
    private static boolean userConsent = false;
    /**
     * Static, so the completion callback fires at most once per process; a second initialize never
     * reports to its own callback.
     */
    private static boolean isAppsflyerInitCallbackSended = false;

    private static LLAppsflyerManager getInstance() {
        return LLAppsflyerManager.Singleton.getInstance();
    }

    private LLAppsflyerManager() {
        LLCustomDebug.logDebug(TAG, "Create LLAppsflyerManager");
    }

    /**
     * The ordinal is what the completion callback receives: 1 for Success and 2 for Failed; None
     * is not sent here.
     */
    private enum AppsFlyerInitializationStatus {
        None,
        Success,
        Failed
    }

    private void initialize(final String appsFlyerDevKey, boolean appsflyerDebugLog, final ILLLibSetCallback OnCompleteCallback) {
        LLCustomDebug.logDebug(TAG, "Initialize : Debug " + appsflyerDebugLog);
        final BeldaVelCallbackProxy completionCallback = new BeldaVelCallbackProxy();
        completionCallback.setCallback(OnCompleteCallback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        //Setup log status
        AppsFlyerLib.getInstance().setDebugLog(appsflyerDebugLog);

        // Without consent, device tracking is disabled and the Android ID is not collected.
        AppsFlyerLib.getInstance().setDeviceTrackingDisabled(!userConsent);
        AppsFlyerLib.getInstance().setCollectAndroidID(userConsent);

        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Stored on the outer instance so that getCampaignName can read the campaign
                // later.
                LLAppsflyerManager.this.conversionData = conversionData;
                for (String attrName : conversionData.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }
        };
        //Initialise appsflyer keys
        AppsFlyerLib.getInstance().init(appsFlyerDevKey, conversionListener, getCurrentActivity());

        // Setup Purchase Request Listener
        AppsFlyerLib.getInstance().registerValidatorListener(getCurrentActivity().getApplicationContext(), new AppsFlyerInAppPurchaseValidatorListener() {
            @Override
            public void onValidateInApp() {
                LLCustomDebug.logDebug(TAG, "onValidateInApp");
            }

            @Override
            public void onValidateInAppFailure(String error) {
                LLCustomDebug.logDebug(TAG, "onValidateInAppFailure " + error);
            }
        });

        //Initialise appsflyer
        AppsFlyerLib.getInstance().startTracking(getCurrentActivity(), appsFlyerDevKey, new AppsFlyerTrackingRequestListener() {
            @Override
            public void onTrackingRequestSuccess() {
                // Only the first success or failure reaches the caller; later results are only
                // logged.
                if (!isAppsflyerInitCallbackSended) {
                    completionCallback.OnCallback(AppsFlyerInitializationStatus.Success.ordinal());
                    isAppsflyerInitCallbackSended = true;
                }
                LLCustomDebug.logDebug(TAG, "onTrackingRequestSuccess");
            }

            @Override
            public void onTrackingRequestFailure(String error) {
                if (!isAppsflyerInitCallbackSended) {
                    completionCallback.OnCallback(AppsFlyerInitializationStatus.Failed.ordinal());
                    isAppsflyerInitCallbackSended = true;
                }
                LLCustomDebug.logDebug(TAG, "onTrackingRequestFailure, error: " + error);
            }
        });
    }

    /**
     * amountOfParameters is only logged. The loop runs over eventParamNames, so eventParamValues
     * must be at least as long; a null array sends an empty map, and a repeated name keeps its
     * last value.
     */
    private void logRichEvent(final String eventName, int amountOfParameters, final String[] eventParamNames, final String[] eventParamValues) {
        LLCustomDebug.logDebug(TAG, "logEvent " + eventName + ", numParameters " + amountOfParameters);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        if (eventParamNames != null && eventParamValues != null) {
            for (int i = 0; i < eventParamNames.length; ++i) {
                eventValue.put(eventParamNames[i], eventParamValues[i]);
                LLCustomDebug.logDebug(TAG, "Key: " + eventParamNames[i] + "; value: " + eventParamValues[i]);
            }
        }
        AppsFlyerLib.getInstance().trackEvent(getCurrentActivity(), eventName, eventValue);
    }

    private void logPurchase(final String publicKey, final String dataSignature, final String purchaseData, final String currency, final String price) {
        LLCustomDebug.logDebug(TAG, "logPurchase " + price + " " + currency + "\npublicKey: " + publicKey + "\ndataSignature: " + dataSignature + "\npurchaseData: " + purchaseData);
        // Price goes before currency here, the reverse of this method's parameter order.
        AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(getCurrentActivity().getApplicationContext(), publicKey, dataSignature, purchaseData, price, currency, null);
    }

    private void trackCrossPromoClick(final String appToBundleId, final String campaignName, final String[] crossPromoParamNames, final String[] crossPromoParamValues) {
        LLCustomDebug.logDebug(TAG, "CrossPromo clicked. BundleID: " + appToBundleId + ", campaignName: " + campaignName);
        // Built by the same rule as in logRichEvent: the loop follows the name array, and if
        // either array is null the map stays empty.
        Map<String, String> crossPromoParams = new HashMap<String, String>();
        if (crossPromoParamNames != null && crossPromoParamValues != null) {
            for (int i = 0; i < crossPromoParamNames.length; ++i) {
                crossPromoParams.put(crossPromoParamNames[i], crossPromoParamValues[i]);
                LLCustomDebug.logDebug(TAG, "Key: " + crossPromoParamNames[i] + "; value: " + crossPromoParamValues[i]);
            }
        }
        CrossPromotionHelper.trackAndOpenStore(getCurrentActivity(), appToBundleId, campaignName, crossPromoParams);
    }

    private void trackCrossPromoShow(final String appToBundleId, final String campaignName) {
        LLCustomDebug.logDebug(TAG, "CrossPromo showed. BundleID: " + appToBundleId + ", campaignName: " + campaignName);
        CrossPromotionHelper.trackCrossPromoteImpression(getCurrentActivity(), appToBundleId, campaignName);
    }

    private String getUserID() {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(getCurrentActivity());
    }

    private String getCampaignName() {
        // Gives the string "null" when the key maps to null, and null before any conversion data
        // arrives or when the key is absent.
        if (conversionData != null && conversionData.containsKey(CAMPAIGN)) {
            return String.valueOf(conversionData.get(CAMPAIGN));
        }
        return null;
    }

    /**
     * Null before LLActivity.onCreate, so calls that read the application context from it would
     * throw.
     */
    private Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    private void setConsent(boolean consent) {
        //Before init
        LLCustomDebug.logDebug(TAG, "Set user consent : " + consent);
        // Takes effect only at the next initialize.
        userConsent = consent;
    }

    //*********************
    //*** STATIC METHODS***
    //*********************
    public static void LLAppsflyerInit(String appsFlyerDevKey, boolean appsflyerDebugLog, ILLLibSetCallback OnCompleteCallback) {
        LLAppsflyerManager.getInstance().initialize(appsFlyerDevKey, appsflyerDebugLog, OnCompleteCallback);
    }

    public static void LLAppsflyerSetUserConsent(boolean consent) {
        LLAppsflyerManager.getInstance().setConsent(consent);
    }

    public static void LLAppsflyerLogRichEvent(final String eventName, int amountOfParameters, final String[] eventParamNames, final String[] eventParamValues) {
        LLAppsflyerManager.getInstance().logRichEvent(eventName, amountOfParameters, eventParamNames, eventParamValues);
    }

    public static void LLAppsflyerLogPurchase(final String publicKey, final String dataSignature, final String purchaseData, final String currency, final String price) {
        LLAppsflyerManager.getInstance().logPurchase(publicKey, dataSignature, purchaseData, currency, price);
    }

    public static void LLAppsflyerTrackCrossPromoClick(final String appToBundleId, final String campaignName, final String[] crossPromoParamNames, final String[] crossPromoParamValues) {
        LLAppsflyerManager.getInstance().trackCrossPromoClick(appToBundleId, campaignName, crossPromoParamNames, crossPromoParamValues);
    }

    //called when the cross-promote box is shown
    public static void LLApp(final String appToBundleId, final String campaignName) {
        LLAppsflyerManager.getInstance().trackCrossPromoShow(appToBundleId, campaignName);
    }

    public static String LLAppsflyerGetUserID() {
        return LLAppsflyerManager.getInstance().getUserID();
    }

    public static String LLAppsflyerGetCampaignName() {
        return LLAppsflyerManager.getInstance().getCampaignName();
    }

    /**
     * Holder class: the JVM creates the instance when getInstance first touches this class, and
     * class initialization runs only once.
     */
    private static class Singleton {
        private final static LLAppsflyerManager instance = new LLAppsflyerManager();

        private static LLAppsflyerManager getInstance() {
            return Singleton.instance;
        }
    }

}
