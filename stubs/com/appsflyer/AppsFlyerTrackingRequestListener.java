/*
 * Stand-in for the AppsFlyer Android SDK (5.x API). The SDK served on Maven Central loads
 * protected code at run time that the JVM cannot run, and its attribution service is an ad
 * service that is not reachable here, so only the members that LLAppsflyerManager calls are
 * kept, written from their callers.
 */
package com.appsflyer;

public interface AppsFlyerTrackingRequestListener
{
    void onTrackingRequestSuccess();

    void onTrackingRequestFailure(String error);
}
