package com.google.utils;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for an ad SDK's entry points, which no package registry serves. Each call only writes
 * one line to Android's log, so a run shows what LLActivity handed on.
 */
public class SouGouApi
{
    private static final String TAG = "SouGouApi";

    public static void onCreate(Activity activity)
    {
        Log.i(TAG, "onCreate " + activity);
    }

    public static void onPause()
    {
        Log.i(TAG, "onPause");
    }

    public static void onResume()
    {
        Log.i(TAG, "onResume");
    }

    public static void onDestroy()
    {
        Log.i(TAG, "onDestroy");
    }
}
