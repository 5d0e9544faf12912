package com.beldavel.LLActivity.util;

import android.util.Log;

/**
 * Debug log switch. Lines go to Android's log only while it is enabled, and it starts disabled.
 */
public class LLCustomDebug
{
    private static boolean isEnable = false;

    public static void setEnable(boolean enable)
    {
        isEnable = enable;
    }

    public static void logDebug(String tag, String message)
    {
        if (isEnable) {
            Log.d(tag, message);
        }
    }
}
