/*
 * Stand-in for the AppsFlyer Android SDK (5.x API). The SDK served on Maven Central loads
 * protected code at run time that the JVM cannot run, and its attribution service is an ad
 * service that is not reachable here, so only the members that LLAppsflyerManager calls are
 * kept, written from their callers.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener
{
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
