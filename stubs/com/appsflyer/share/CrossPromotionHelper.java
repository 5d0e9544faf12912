/*
 * Stand-in for the AppsFlyer Android SDK (5.x API). The SDK served on Maven Central loads
 * protected code at run time that the JVM cannot run, and its attribution service is an ad
 * service that is not reachable here, so only the members that LLAppsflyerManager calls are
 * kept, written from their callers.
 */
package com.appsflyer.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Map;

public class CrossPromotionHelper
{
    private static final String TAG = "AppsFlyer";

    /**
     * Logs the click, then opens the promoted app's store page.
     */
    public static void trackAndOpenStore(Context context, String promotedAppId, String campaign, Map<String, String> parameters)
    {
        Log.i(TAG, "trackAndOpenStore " + promotedAppId + " " + campaign + " " + parameters);
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + promotedAppId)));
    }

    public static void trackCrossPromoteImpression(Context context, String promotedAppId, String campaign)
    {
        Log.i(TAG, "trackCrossPromoteImpression " + promotedAppId + " " + campaign);
    }
}
